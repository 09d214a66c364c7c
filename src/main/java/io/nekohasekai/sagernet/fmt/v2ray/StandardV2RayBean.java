/*
 * Fields shared by the V2Ray-family profiles (VMess/VLESS, Trojan, HTTP, ShadowTLS): the transport
 * (type, host, path), TLS or Reality settings, and multiplex.
 */
package io.nekohasekai.sagernet.fmt.v2ray;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

/**
 * Each subclass writes its own version int, then calls this class's serialize, then writes its own
 * fields. Deserialize must follow the same nesting and order.
 */
public abstract class StandardV2RayBean extends AbstractBean {

    /** Transport: tcp, ws, http, grpc, httpupgrade or quic. */
    public String type;
    /**
     * For ws this becomes the Host header. For http it is split on commas or line breaks into
     * several hosts. For httpupgrade it is passed whole. Blank means no host.
     */
    public String host;
    /**
     * For grpc this value is used as the service name. Blank means no path.
     */
    public String path;

    /** none, tls or reality. */
    public String security;
    public String sni;
    public String alpn;
    /**
     * When not blank, the TLS block gets a uTLS entry with this fingerprint, in TLS and Reality
     * modes alike.
     */
    public String utlsFingerprint;
    public Boolean allowInsecure;
    public String certificates;
    public String realityPubKey;
    public String realityShortId;
    public Boolean enableECH;
    /**
     * Holds one config entry per line; blank lines are dropped. It takes effect only when
     * enableECH is true and the connection is not Reality.
     */
    public String echConfig;

    /**
     * This only affects Trojan, VLESS and VMess outbounds, and never a URL test.
     */
    public Boolean enableMux;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // A bean left unset becomes a plain tcp connection with security none and multiplex off.
        if (type == null) type = "tcp";
        if (host == null) host = "";
        if (path == null) path = "";
        if (security == null) security = "none";
        if (sni == null) sni = "";
        if (alpn == null) alpn = "";
        if (utlsFingerprint == null) utlsFingerprint = "";
        if (allowInsecure == null) allowInsecure = false;
        if (certificates == null) certificates = "";
        if (realityPubKey == null) realityPubKey = "";
        if (realityShortId == null) realityShortId = "";
        if (enableECH == null) enableECH = false;
        if (echConfig == null) echConfig = "";
        if (enableMux == null) enableMux = false;
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // The three Boolean fields are unboxed by writeBoolean, so they must be non-null before
        // serializing. Deserialize reads this int back first, before calling the base class.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(type);
        output.writeString(host);
        output.writeString(path);
        output.writeString(security);
        output.writeString(sni);
        output.writeString(alpn);
        output.writeString(utlsFingerprint);
        output.writeBoolean(allowInsecure);
        output.writeString(certificates);
        output.writeString(realityPubKey);
        output.writeString(realityShortId);
        output.writeBoolean(enableECH);
        output.writeString(echConfig);
        output.writeBoolean(enableMux);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        type = input.readString();
        host = input.readString();
        path = input.readString();
        security = input.readString();
        sni = input.readString();
        alpn = input.readString();
        utlsFingerprint = input.readString();
        allowInsecure = input.readBoolean();
        certificates = input.readString();
        realityPubKey = input.readString();
        realityShortId = input.readString();
        enableECH = input.readBoolean();
        echConfig = input.readString();
        enableMux = input.readBoolean();
    }
}
