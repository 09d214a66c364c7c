/*
 * A Shadowsocks profile: cipher method and password.
 */
package io.nekohasekai.sagernet.fmt.shadowsocks;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class ShadowsocksBean extends AbstractBean {

    public String method;
    public String password;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // Unset beans default to aes-128-gcm with an empty password.
        if (method == null) method = "aes-128-gcm";
        if (password == null) password = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // Layout: this class's version, then the AbstractBean fields, then method and password;
        // deserialize reads them in the same order.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(method);
        output.writeString(password);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        method = input.readString();
        password = input.readString();
    }
}
