/*
 * An HTTP proxy profile with optional basic authentication, optionally over TLS.
 */
package io.nekohasekai.sagernet.fmt.http;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean;

/**
 * As a StandardV2RayBean, an HTTP profile reaches buildSingBoxOutboundStandardV2RayBean in
 * buildConfig and carries its fields.
 */
public class HttpBean extends StandardV2RayBean {

    public String username;
    public String password;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // Empty credentials are the defaults.
        if (username == null) username = "";
        if (password == null) password = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // Layout: this class's version, then all parent data, then username and password;
        // deserialize reads them back in exactly this order.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(username);
        output.writeString(password);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        username = input.readString();
        password = input.readString();
    }
}
