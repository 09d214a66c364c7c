/*
 * An SSH profile: user, password or private key (with its passphrase), and the expected host key (publicKey, blank = any).
 */
package io.nekohasekai.sagernet.fmt.ssh;

import com.esotericsoftware.kryo.io.ByteBufferInput;
import com.esotericsoftware.kryo.io.ByteBufferOutput;

import io.nekohasekai.sagernet.fmt.AbstractBean;

/**
 * Serialize and deserialize must list the fields in exactly the same order and with the same
 * types, because the stream holds no field names. A new field has to go at the same position in
 * both methods.
 */
public class SSHBean extends AbstractBean {

    public String username;
    public String password;
    public String privateKey;
    public String privateKeyPassphrase;
    public String publicKey;

    @Override
    public void initializeDefaultValues() {
        super.initializeDefaultValues();
        // Only null fields are filled, so values already read or set are kept. The username falls
        // back to root, and the secrets and host key become empty strings, which the outbound
        // builder then leaves out.
        if (username == null) username = "root";
        if (password == null) password = "";
        if (privateKey == null) privateKey = "";
        if (privateKeyPassphrase == null) privateKeyPassphrase = "";
        if (publicKey == null) publicKey = "";
    }

    @Override
    public void serialize(ByteBufferOutput output) {
        // The leading int is written before the base fields, and deserialize reads it first so
        // that every later read stays aligned.
        output.writeInt(0);
        super.serialize(output);
        output.writeString(username);
        output.writeString(password);
        output.writeString(privateKey);
        output.writeString(privateKeyPassphrase);
        output.writeString(publicKey);
    }

    @Override
    public void deserialize(ByteBufferInput input) {
        int version = input.readInt();
        super.deserialize(input);
        username = input.readString();
        password = input.readString();
        privateKey = input.readString();
        privateKeyPassphrase = input.readString();
        publicKey = input.readString();
    }
}
