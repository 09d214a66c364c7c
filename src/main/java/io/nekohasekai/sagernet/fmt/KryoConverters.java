/*
 * Turns a bean into the bytes stored in the database and back. Reading always goes through
 * BoundedKryoInput, so stored or imported bytes that claim impossible lengths fail before any
 * large allocation.
 */
package io.nekohasekai.sagernet.fmt;

import com.esotericsoftware.kryo.io.ByteBufferOutput;

public final class KryoConverters {

    private KryoConverters() {
    }

    /**
     * Null fields are filled with their defaults first, so every field can be written.
     */
    public static byte[] serialize(AbstractBean bean) {
        bean.initializeDefaultValues();
        ByteBufferOutput output = new ByteBufferOutput(4096, -1);
        bean.serialize(output);
        byte[] bytes = output.toBytes();
        output.close();
        return bytes;
    }

    public static <T extends AbstractBean> T deserialize(T bean, byte[] bytes) {
        try (BoundedKryoInput input = new BoundedKryoInput(bytes)) {
            bean.deserialize(input);
        }
        bean.initializeDefaultValues();
        return bean;
    }
}
