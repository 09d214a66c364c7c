/*
 * A Hysteria (protocolVersion 1) or Hysteria2 (2) profile; protocol 0 is plain UDP, any other value needs the external plugin.
 */
package io.nekohasekai.sagernet.fmt.hysteria;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class HysteriaBean extends AbstractBean {

    /**
     * 2 selects hysteria2; buildConfig sends version 1 over a non-UDP protocol through the
     * external plugin.
     */
    public Integer protocolVersion;
    /**
     * 0 is plain UDP.
     */
    public Integer protocol;
    public String authPayload;
    public String obfuscation;
    /**
     * For version 2, a value of 0 or less is left out of the outbound; version 1 passes it as is.
     */
    public Integer uploadMbps;
    public Integer downloadMbps;
    public String sni;
    public String alpn;
    public String certificates;
    public Boolean allowInsecure;
    public Boolean disableMtuDiscovery;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // A new bean is therefore Hysteria2 over UDP, which needs no plugin.
        if (protocolVersion == null) protocolVersion = 2;
        if (protocol == null) protocol = 0;
        if (authPayload == null) authPayload = "";
        if (obfuscation == null) obfuscation = "";
        if (uploadMbps == null) uploadMbps = 0;
        if (downloadMbps == null) downloadMbps = 0;
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (certificates == null) certificates = "";
        if (allowInsecure == null) allowInsecure = false;
        if (disableMtuDiscovery == null) disableMtuDiscovery = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // This class's version comes first, then the AbstractBean fields, then these fields. A new
        // field must be added at the same place here and in deserialize, or every later field is
        // read wrongly.
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(protocolVersion);
        output.writeInt(protocol);
        output.writeString(authPayload);
        output.writeString(obfuscation);
        output.writeInt(uploadMbps);
        output.writeInt(downloadMbps);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeString(certificates);
        // The two booleans come last in the layout, after the strings.
        output.writeBoolean(allowInsecure);
        output.writeBoolean(disableMtuDiscovery);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        // Reads in the same order that serialize writes.
        protocolVersion = input.readInt();
        protocol = input.readInt();
        authPayload = input.readString();
        obfuscation = input.readString();
        uploadMbps = input.readInt();
        downloadMbps = input.readInt();
        sni = input.readString();
        alpn = input.readString();
        certificates = input.readString();
        allowInsecure = input.readBoolean();
        disableMtuDiscovery = input.readBoolean();
    }
}
