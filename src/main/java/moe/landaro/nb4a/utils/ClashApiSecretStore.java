/*
 * Keeps one JSON record in a single file under the given directory: a controller address, a secret
 * and a panel origin. activate rewrites the record but keeps a stored panel origin if that origin
 * is still valid. active returns the record, or the same "inactive" error when the file is empty,
 * too big, unparsable or incomplete. Both methods hold the class monitor and an exclusive file
 * lock for the whole read or rewrite, so readers only ever see complete records.
 */
package moe.landaro.nb4a.utils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public final class ClashApiSecretStore {
    private static final Gson JSON = new Gson();
    /**
     * Records longer than this are never parsed: activate treats them as absent and active reports
     * them as inactive.
     */
    private static final int MAX_RECORD_BYTES = 32 * 1024;

    private final File directory;

    public static final class Credentials {
        public final String controller;
        public final String secret;
        public final String panelOrigin;

        public Credentials(String controller, String secret) {
            this(controller, secret, newPanelOrigin());
        }

        public Credentials(String controller, String secret, String panelOrigin) {
            this.controller = controller;
            this.secret = secret;
            this.panelOrigin = panelOrigin;
        }
    }

    public ClashApiSecretStore(File directory) {
        this.directory = directory;
    }

    public static boolean isPanelOrigin(String value) {
        // Matches only what newPanelOrigin produces, which is 64 lowercase hex characters from
        // newSecret's 32 random bytes.
        return value != null && value.matches("http://sakurabox-[0-9a-f]{64}\\.localhost");
    }

    private static String newPanelOrigin() {
        return "http://sakurabox-" + newSecret() + ".localhost";
    }

    public static String newSecret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops negative bytes from sign-extending, so every byte gives exactly
        // two digits and the result is always 64 characters long.
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private RandomAccessFile open() throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot open private API credential storage");
        }
        // Mode "rw" creates an empty file on first use, and the length checks below then treat
        // that file as having no record.
        return new RandomAccessFile(new File(directory, "clash-api-session.json"), "rw");
    }

    private static IOException unavailable() {
        return new IOException("Management API is inactive; enable it and restart the connection");
    }

    /**
     * Atomically stores the controller and secret, keeping a valid existing
     * panel origin or generating a new one.
     */
    public void activate(String controller, String secret) throws IOException {
        if (controller == null || secret == null
                || controller.length() > 512 || secret.length() > 4096) {
            throw new IOException("Invalid API credential record");
        }
        // The monitor orders threads within this process, because a FileLock only excludes other
        // processes and a second overlapping lock from the same JVM throws
        // OverlappingFileLockException.
        synchronized (ClashApiSecretStore.class) {
            try (RandomAccessFile file = open();
                 FileLock ignored = file.getChannel().lock()) {
                String panelOrigin = null;
                if (file.length() > 1L && file.length() <= MAX_RECORD_BYTES) {
                    byte[] bytes = new byte[(int) file.length()];
                    file.readFully(bytes);
                    try {
                        Credentials current = JSON.fromJson(
                                new String(bytes, StandardCharsets.UTF_8), Credentials.class);
                        if (current != null && isPanelOrigin(current.panelOrigin)) {
                            panelOrigin = current.panelOrigin;
                        }
                    } catch (RuntimeException corrupt) {
                        // Corrupt data is normalized below; it is not preserved.
                    }
                }
                // So a new secret leaves the panel origin unchanged; a new origin is made only
                // when the stored one is missing or malformed.
                if (panelOrigin == null) panelOrigin = newPanelOrigin();
                byte[] data = JSON.toJson(new Credentials(controller, secret, panelOrigin))
                        .getBytes(StandardCharsets.UTF_8);
                file.seek(0);
                // Truncating first drops the tail of a longer earlier record, so the file holds
                // exactly the new JSON.
                file.setLength(0);
                file.write(data);
                file.getFD().sync();
            }
        }
    }

    public Credentials active() throws IOException {
        synchronized (ClashApiSecretStore.class) {
            try (RandomAccessFile file = open();
                 FileLock ignored = file.getChannel().lock()) {
                if (file.length() < 2L || file.length() > MAX_RECORD_BYTES) throw unavailable();
                byte[] bytes = new byte[(int) file.length()];
                file.readFully(bytes);
                Credentials credentials;
                try {
                    credentials = JSON.fromJson(
                            new String(bytes, StandardCharsets.UTF_8), Credentials.class);
                } catch (RuntimeException e) {
                    throw unavailable();
                }
                // Gson leaves missing fields null and returns null for empty input, so each
                // required part is checked here.
                if (credentials == null ||
                        credentials.controller == null || credentials.secret == null ||
                        credentials.controller.isEmpty() || credentials.secret.isEmpty() ||
                        !isPanelOrigin(credentials.panelOrigin)) {
                    throw unavailable();
                }
                return credentials;
            }
        }
    }
}
