/*
 * A profile given as sing-box JSON: type 0 is a whole configuration, type 1 a single outbound.
 */
package moe.landaro.nb4a.proxy.config;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

public class ConfigBean extends AbstractBean {

    public Integer type;
    public String config;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // Type 0, a whole configuration, is the default; serialize's writeInt unboxes type, so
        // type must not be null when the bean is saved.
        if (type == null) type = 0;
        if (config == null) config = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // Format version 0 comes first, then the base fields, then type and config, in the order
        // deserialize reads them back.
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(type);
        output.writeString(config);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        type = input.readInt();
        config = input.readString();
    }
}
