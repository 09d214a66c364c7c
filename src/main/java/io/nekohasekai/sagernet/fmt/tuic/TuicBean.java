/*
 * A TUIC profile: version 5 (uuid and password) runs in the core, version 4 (token) through the external plugin.
 */
package io.nekohasekai.sagernet.fmt.tuic;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class TuicBean extends AbstractBean {

    public Integer protocolVersion;
    public String uuid;
    public String token;
    public String password;
    public String congestionController;
    public String udpRelayMode;
    public String sni;
    /**
     * Split on commas or line breaks when the outbound is built, so "h3, h3-29" becomes two
     * entries.
     */
    public String alpn;
    /**
     * Passed to the TLS block as its certificate only when not blank.
     */
    public String certificates;
    public Boolean allowInsecure;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // An unset version becomes 5, congestion control becomes cubic and the relay mode becomes
        // native. The other strings become empty and allowInsecure becomes false.
        if (protocolVersion == null) protocolVersion = 5;
        if (uuid == null) uuid = "";
        if (token == null) token = "";
        if (password == null) password = "";
        if (congestionController == null) congestionController = "cubic";
        if (udpRelayMode == null) udpRelayMode = "native";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (certificates == null) certificates = "";
        if (allowInsecure == null) allowInsecure = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        // protocolVersion and allowInsecure are boxed, and writeInt and writeBoolean unbox them.
        // Serialize therefore needs those fields set, for example by initializeDefaultValues; a
        // null one throws NullPointerException.
        output.writeInt(protocolVersion);
        output.writeString(uuid);
        output.writeString(token);
        output.writeString(password);
        output.writeString(congestionController);
        output.writeString(udpRelayMode);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeString(certificates);
        output.writeBoolean(allowInsecure);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        // The reads mirror the writes one for one: the version int, the base fields, then these
        // ten fields in the same order.
        protocolVersion = input.readInt();
        uuid = input.readString();
        token = input.readString();
        password = input.readString();
        congestionController = input.readString();
        udpRelayMode = input.readString();
        sni = input.readString();
        alpn = input.readString();
        certificates = input.readString();
        allowInsecure = input.readBoolean();
    }
}
