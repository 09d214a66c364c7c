/*
 * A ShadowTLS profile: protocol version 1 to 3 and the password versions 2 and 3 use.
 */
package moe.landaro.nb4a.proxy.shadowtls;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean;

public class ShadowTLSBean extends StandardV2RayBean {

    public Integer version;
    public String password;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // A new profile defaults to protocol version 3.
        if (version == null) version = 3;
        if (password == null) password = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // The leading 0 is the format version of the stored bytes and is not the protocol version
        // field; writeInt unboxes version, so the defaults must be set before saving.
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(version);
        output.writeString(password);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        // This local shadows the field, which is why the protocol version below is assigned
        // through this.
        int version = input.readInt();
        super.deserialize(input);
        this.version = input.readInt();
        password = input.readString();
    }
}
