/*
 * A chain profile: the ids of the profiles it runs through, in order. It has no server of its
 * own.
 */
package io.nekohasekai.sagernet.fmt.chain;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import java.util.ArrayList;
import java.util.List;

import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.fmt.BoundedKryoInput;

public class ChainBean extends AbstractBean {

    public List<Long> proxies;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        if (proxies == null) proxies = new ArrayList<>();
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        output.writeInt(0);
        super.serialize(output);
        output.writeInt(proxies.size());
        for (Long id : proxies) output.writeLong(id);
    }

    /**
     * The count is checked against the bytes left (8 a member) before the list is made.
     */
    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        int size = BoundedKryoInput.readCollectionSize(input, 8);
        proxies = new ArrayList<>(size);
        for (int i = 0; i < size; i++) proxies.add(input.readLong());
    }

    @Override
    public String displayName() {
        return name != null && !name.isBlank() ? name : "Chain " + proxies;
    }
}
