/*
 * An AnyTLS profile: a password over TLS (or Reality through the protocol options).
 */
package moe.landaro.nb4a.proxy.anytls;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class AnyTLSBean extends AbstractBean {

    public String password;
    public String sni;
    public String alpn;
    public String utlsFingerprint;
    public Boolean allowInsecure;
    public String certificates;
    public String echConfig;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // Every field is given a non-null value here, and serialize relies on that, since
        // writeBoolean unboxes allowInsecure and a null would throw NullPointerException.
        if (password == null) password = "";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (utlsFingerprint == null) utlsFingerprint = "";
        if (allowInsecure == null) allowInsecure = false;
        if (certificates == null) certificates = "";
        if (echConfig == null) echConfig = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // The leading 0 is this class's format version, written before the base fields;
        // deserialize reads it first, so the two methods must stay in step.
        output.writeInt(0);
        super.serialize(output);
        // The fields follow in a fixed order that deserialize reads back one by one; adding,
        // dropping or moving a field here without the same change there makes every later field
        // read from the wrong bytes.
        output.writeString(password);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeString(utlsFingerprint);
        output.writeBoolean(allowInsecure);
        output.writeString(certificates);
        output.writeString(echConfig);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        password = input.readString();
        sni = input.readString();
        alpn = input.readString();
        utlsFingerprint = input.readString();
        allowInsecure = input.readBoolean();
        certificates = input.readString();
        echConfig = input.readString();
    }
}
