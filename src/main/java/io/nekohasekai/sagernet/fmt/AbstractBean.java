/*
 * The fields every proxy profile has, and its binary form: serialize writes a version number and
 * then the fields in a fixed order, deserialize reads them back in the same order. Each subclass
 * writes its own version and fields after these. clone copies through that binary form.
 */
package io.nekohasekai.sagernet.fmt;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

public abstract class AbstractBean {

    public String serverAddress;
    public Integer serverPort;
    public String name;
    public String customOutboundJson;
    public String customConfigJson;
    public Integer jsonMode;
    public Integer jsonLegacyMask;
    public String protocolOptionsJson;

    /**
     * Fills every field left null; fields already set keep their values.
     */
    public void initializeDefaultValues() {
        if (serverAddress == null) serverAddress = "127.0.0.1";
        if (serverPort == null) serverPort = 1080;
        if (name == null) name = "";
        if (customOutboundJson == null) customOutboundJson = "";
        if (customConfigJson == null) customConfigJson = "";
        if (jsonMode == null) jsonMode = 0;
        if (jsonLegacyMask == null) jsonLegacyMask = 0;
        if (protocolOptionsJson == null) protocolOptionsJson = "";
    }

    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        output.writeString(serverAddress);
        output.writeInt(serverPort);
        output.writeString(name);
        output.writeString(customOutboundJson);
        output.writeString(customConfigJson);
        output.writeInt(jsonMode);
        output.writeInt(jsonLegacyMask);
        output.writeString(protocolOptionsJson);
    }

    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        serverAddress = input.readString();
        serverPort = input.readInt();
        name = input.readString();
        customOutboundJson = input.readString();
        customConfigJson = input.readString();
        jsonMode = input.readInt();
        jsonLegacyMask = input.readInt();
        protocolOptionsJson = input.readString();
    }

    /**
     * A deep copy of the same type, made by serializing this bean and reading it into a new one.
     */
    @Override
    public AbstractBean clone() {
        try {
            return KryoConverters.deserialize(getClass().getDeclaredConstructor().newInstance(), KryoConverters.serialize(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String displayName() {
        return name != null && !name.isBlank() ? name : displayAddress();
    }

    /**
     * An IPv6 literal is put in brackets, so "::1" and 443 give "[::1]:443".
     */
    public String displayAddress() {
        String host = serverAddress == null ? "" : serverAddress;
        if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
        return host + ":" + serverPort;
    }
}
