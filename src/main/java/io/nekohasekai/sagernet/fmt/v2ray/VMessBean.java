/*
 * A VMess profile, or a VLESS profile when isVLESS is set (then alterId is unused and encryption
 * is "none" or a flow-free VLESS encryption).
 */
package io.nekohasekai.sagernet.fmt.v2ray;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

public class VMessBean extends StandardV2RayBean {

    public String uuid;
    public Integer alterId;
    public String encryption;
    public Boolean isVLESS;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (uuid == null) uuid = "";
        if (alterId == null) alterId = 0;
        if (isVLESS == null) isVLESS = false;
        // Runs after isVLESS has its default, so a bean with both fields null gets "auto", while a
        // VLESS bean with no encryption gets "none".
        if (encryption == null) encryption = isVLESS ? "none" : "auto";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // This class's own version number is written before the parent's block, so deserialize
        // must read it first; every field then follows in exactly this order.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(uuid);
        // Unboxing a null alterId would throw, so the defaults must be filled before this runs, as
        // KryoConverters.serialize does.
        output.writeInt(alterId);
        output.writeString(encryption);
        output.writeBoolean(isVLESS);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        uuid = input.readString();
        alterId = input.readInt();
        encryption = input.readString();
        isVLESS = input.readBoolean();
    }
}
