/*
 * A Trojan profile: a password over TLS and the shared V2Ray transport.
 */
package io.nekohasekai.sagernet.fmt.trojan;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean;

public class TrojanBean extends StandardV2RayBean {

    public String password;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // The password defaults to empty. The outbound builder passes it on unchanged, so an empty
        // password reaches the Trojan options as "" rather than being dropped.
        if (password == null) password = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // This class's version int comes before the base fields and the password after them. A
        // reader must consume the StandardV2RayBean part in between exactly as that class writes
        // it.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(password);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        password = input.readString();
    }
}
