/*
 * A WireGuard peer: local addresses (one a line), keys, MTU and the optional reserved bytes.
 */
package io.nekohasekai.sagernet.fmt.wireguard;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class WireGuardBean extends AbstractBean {

    public String localAddress;
    public String privateKey;
    public String peerPublicKey;
    public String peerPreSharedKey;
    public Integer mtu;
    public String reserved;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (localAddress == null) localAddress = "";
        if (privateKey == null) privateKey = "";
        if (peerPublicKey == null) peerPublicKey = "";
        if (peerPreSharedKey == null) peerPreSharedKey = "";
        // buildSingBoxEndpointWireGuardBean passes only a positive mtu on, so a stored 0 or less
        // leaves the endpoint's MTU unset.
        if (mtu == null) mtu = 1420;
        if (reserved == null) reserved = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // The stream holds this version, then the AbstractBean version and fields, then these six
        // fields, and deserialize reads them back in that order.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(localAddress);
        output.writeString(privateKey);
        output.writeString(peerPublicKey);
        output.writeString(peerPreSharedKey);
        // A null mtu would fail on unboxing here, so the defaults must be filled first, as
        // KryoConverters.serialize does.
        output.writeInt(mtu);
        output.writeString(reserved);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        // The reads mirror serialize field for field, so a change to the order must be made in
        // both methods, or every later field is read wrongly.
        localAddress = input.readString();
        privateKey = input.readString();
        peerPublicKey = input.readString();
        peerPreSharedKey = input.readString();
        mtu = input.readInt();
        reserved = input.readString();
    }
}
