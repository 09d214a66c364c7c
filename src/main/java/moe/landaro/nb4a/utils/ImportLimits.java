/*
 * Limits the size and shape of imported configuration and lets long loops stop when the running
 * thread is interrupted. The check methods bound raw text before it is parsed, inflate
 * decompresses raw deflate data, ZipReader reads archive entries through a byte-counting stream
 * and charges them against one shared expansion budget, and Names gives nodes unique names while
 * enforcing the node limit. Going over a limit raises InputLimitException, malformed data raises a
 * plain IOException and cancellation raises InterruptedIOException.
 */
package moe.landaro.nb4a.utils;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Resource budgets for untrusted, finite configuration imports.
 */
public final class ImportLimits {
    public static final int MAX_BACKUP_BYTES = 128 * 1024 * 1024;
    public static final int MAX_TEXT_BYTES = 32 * 1024 * 1024;
    public static final int MAX_ZIP_ENTRIES = 1024;
    public static final int MAX_ZIP_EXPANDED_BYTES = 64 * 1024 * 1024;
    public static final int MAX_NODES = 50_000;
    public static final int MAX_CANDIDATES = 200_000;
    public static final int MAX_JSON_DEPTH = 128;

    private ImportLimits() {}

    public static final class InputLimitException extends IOException {
        public InputLimitException(String message) {
            super(message);
        }
    }

    /**
     * isInterrupted does not clear the flag, so the thread is still marked interrupted after this
     * throws.
     */
    public static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Configuration import cancelled");
        }
    }

    /** Conservative bound checked before allocating large base64 buffers. */
    public static void checkEncodedLength(String value) throws InputLimitException {
        if (value.length() > 44804780L) {
            throw new InputLimitException("Base64 configuration exceeds input limit");
        }
    }

    public static void checkJsonStructure(String value) throws IOException {
        int index = 0;
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) index++;
        // Text that does not start with a bracket after leading whitespace is not checked for
        // structure.
        if (index == value.length()
                || (value.charAt(index) != '{' && value.charAt(index) != '[')) return;
        // WireGuard wg-quick files intentionally deviate from JSON.
        if (value.startsWith("[Interface]", index)) return;

        // The scan only tracks whether it is inside a string and whether the last character was a
        // backslash, so brackets and separators inside strings are ignored; for example, {"a[":1}
        // counts one container and one value.
        boolean string = false;
        boolean escaped = false;
        int depth = 0;
        int objects = 0;
        int values = 0;
        for (; index < value.length(); index++) {
            // Checks for cancellation once every 4096 characters, when the low 12 bits of the
            // index are zero.
            if ((index & 0xfff) == 0) checkCancelled();
            char c = value.charAt(index);
            if (string) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') string = false;
            } else if (c == '"') {
                string = true;
            } else if (c == '{' || c == '[') {
                depth++;
                // Unlike depth, which goes down again on each close, objects counts every
                // container opened in the whole text.
                objects++;
                if (depth > MAX_JSON_DEPTH || objects > 500_000) {
                    throw new InputLimitException("JSON nesting/object count exceeds import limit");
                }
            } else if (c == '}' || c == ']') {
                // A close with no matching open is reported as malformed, not as a limit breach.
                if (--depth < 0) throw new IOException("Invalid JSON container boundary");
            } else if (c == ',' || c == ':') {
                // Commas and colons give a rough value count, capped at 2,000,000 (MAX_CANDIDATES
                // times 10).
                if (++values > MAX_CANDIDATES * 10) {
                    throw new InputLimitException("JSON value count exceeds import limit");
                }
            }
        }
    }

    public static void checkNodeCount(long count) throws InputLimitException {
        if (count > MAX_NODES) throw new InputLimitException("Configuration exceeds " + MAX_NODES + " node limit");
    }

    public static void checkText(String value) throws IOException {
        // Count UTF-8 without allocating the decoded bytes first.
        if (value.length() > MAX_TEXT_BYTES) {
            throw new InputLimitException("Configuration exceeds 32 MiB text limit");
        }
        long bytes = 0;
        for (int i = 0; i < value.length(); i++) {
            if ((i & 0xfff) == 0) checkCancelled();
            char c = value.charAt(i);
            // UTF-8 widths: below 0x80 one byte, below 0x800 two, a valid surrogate pair four for
            // both chars, and anything else, including a lone surrogate, three. For example, "é"
            // adds 2.
            if (c < 0x80) bytes++;
            else if (c < 0x800) bytes += 2;
            else if (Character.isHighSurrogate(c) && i + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else bytes += 3;
            if (bytes > MAX_TEXT_BYTES) {
                throw new InputLimitException("Configuration exceeds 32 MiB UTF-8 limit");
            }
        }
        // Bound the structural container/value budget.
        checkJsonStructure(value);
    }

    /** Decompresses at most 32 MiB and rejects truncated/trailing streams. */
    public static byte[] inflate(byte[] compressed) throws IOException {
        if (compressed.length > MAX_TEXT_BYTES) {
            throw new InputLimitException("Compressed configuration exceeds 32 MiB limit");
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                checkCancelled();
                int read;
                try {
                    read = inflater.inflate(buffer);
                } catch (DataFormatException e) {
                    throw new IOException("Invalid compressed configuration");
                }
                // The check runs before writing, so the buffer never grows past 32 MiB, and long
                // arithmetic avoids overflow.
                if ((long) output.size() + read > MAX_TEXT_BYTES) {
                    throw new InputLimitException("Expanded configuration exceeds 32 MiB limit");
                }
                output.write(buffer, 0, read);
                // Zero output before the end means the inflater needs more input or a preset
                // dictionary. All input was given up front, so without this the loop would never
                // end.
                if (read == 0 && !inflater.finished()) {
                    throw new IOException("Truncated, dictionary-dependent or stalled compressed configuration");
                }
            }
            // Bytes left after the end of the deflate stream are rejected, not ignored.
            if (inflater.getRemaining() != 0) {
                throw new IOException("Trailing data in compressed configuration");
            }
            return output.toByteArray();
        } finally {
            inflater.end();
        }
    }

    public static final class Entry {
        public final String name;
        public final String text;
        public Entry(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    /** Reads ZIP entries as text within entry, expansion and compressed-input limits. */
    public static final class ZipReader implements Closeable {
        private final ZipInputStream zip;
        /**
         * count includes directory entries; expanded is the total number of decompressed bytes
         * read so far, across all entries.
         */
        private int count;
        private int expanded;

        public ZipReader(InputStream input) {
            // Limits the compressed bytes taken from the source, separately from the expansion
            // budget.
            zip = new ZipInputStream(limitedInput(input, MAX_TEXT_BYTES));
        }

        public Entry next() throws IOException {
            while (true) {
                checkCancelled();
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) return null;
                if (++count > MAX_ZIP_ENTRIES) {
                    throw new InputLimitException("ZIP exceeds " + MAX_ZIP_ENTRIES + " entry limit");
                }
                if (entry.getName().length() > 4096) {
                    throw new InputLimitException("ZIP entry name exceeds limit");
                }
                // For example, after 40 MiB has been expanded, the next file may have at most 24
                // MiB; a directory may have none.
                int allowed = entry.isDirectory() ? 0 : Math.min(MAX_TEXT_BYTES, MAX_ZIP_EXPANDED_BYTES - expanded);
                // getSize is -1 when the header gives no size, so this only rejects declared
                // sizes; readBytes enforces the limit on the bytes actually read.
                if (entry.getSize() > allowed) {
                    throw new InputLimitException("ZIP entry/expansion exceeds size limit");
                }
                byte[] bytes = readBytes(zip, allowed);
                expanded += bytes.length;
                zip.closeEntry();
                // Directories still count toward the entry limit but return nothing.
                if (entry.isDirectory()) continue;
                return new Entry(entry.getName(), new String(bytes, StandardCharsets.UTF_8));
            }
        }

        @Override public void close() throws IOException { zip.close(); }
    }

    /** Deterministic duplicate allocation with a hard node budget. */
    public static final class Names {
        /**
         * previous keeps the last state for each preferred name, so repeated requests go on
         * numbering from where they stopped instead of starting again at 1.
         */
        private final java.util.Set<String> used = new java.util.HashSet<>();
        private final java.util.Map<String, State> previous = new java.util.HashMap<>();

        public static final class State {
            String name;
            int index;
            public State(String name) { this.name = name; }
        }

        public String allocate(String preferredName) throws IOException {
            // Checked before adding, so the 50,001st allocation fails.
            checkNodeCount(used.size() + 1L);
            State state = previous.get(preferredName);
            if (state == null) state = new State(preferredName);
            // Allocating "A" three times gives "A", "A (1)", then "A (2)": the third call starts
            // from the stored "A (1)", finds it taken and tries "A (2)".
            while (used.contains(state.name)) {
                checkCancelled();
                state.index++;
                state.name = preferredName + " (" + state.index + ")";
            }
            previous.put(preferredName, state);
            used.add(state.name);
            return state.name;
        }
    }

    private static byte[] readBytes(InputStream input, int maximum) throws InputLimitException, IOException {
        if (maximum < 0) throw new InputLimitException("ZIP expansion exceeds 64 MiB limit");
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            checkCancelled();
            // Asking for one byte more than the room left lets exactly maximum bytes through while
            // any extra byte is caught. For example, with maximum 10 and 10 bytes held, it asks
            // for 1 byte, and if that byte arrives, 10 + 1 > 10 throws.
            int read = input.read(buffer, 0, Math.min(buffer.length, maximum - output.size() + 1));
            if (read < 0) break;
            // After a zero-length read the single-byte read is used, which waits for a byte or the
            // end of the stream, so the loop does not spin.
            if (read == 0) {
                int single = input.read();
                if (single < 0) break;
                if (output.size() == maximum) {
                    throw new InputLimitException("Configuration input exceeds size limit");
                }
                output.write(single);
                continue;
            }
            if ((long) output.size() + read > maximum) {
                throw new InputLimitException("Configuration input exceeds size limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static String readUtf8(InputStream input) throws InputLimitException, IOException {
        return readUtf8(input, MAX_TEXT_BYTES);
    }

    public static String readUtf8(InputStream input, int maximum) throws InputLimitException, IOException {
        return new String(readBytes(input, maximum), StandardCharsets.UTF_8);
    }

    /**
     * Counts the bytes that pass through and throws as soon as more than maximum have been read.
     */
    public static InputStream limitedInput(InputStream input, long maximum) {
        return new FilterInputStream(input) {
            long count;

            private void added(int amount) throws InputLimitException {
                if (amount > 0 && (count += amount) > maximum) {
                    throw new InputLimitException("Compressed ZIP exceeds 32 MiB input limit");
                }
            }

            @Override public int read() throws IOException {
                checkCancelled();
                int value = in.read();
                if (value >= 0) added(1);
                return value;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                checkCancelled();
                if (length == 0) return 0;
                // Like readBytes, asks for at most one byte past the remaining allowance, so
                // reaching exactly maximum is allowed and any extra byte is caught at once.
                int read = in.read(buffer, offset, (int) Math.min(length, maximum - count + 1));
                added(read);
                return read;
            }
        };
    }
}
