/*
 * Masks secrets in log text: the value after a sensitive key, everything after a URI scheme, and
 * whole PEM private-key blocks. A State object scans the text and keeps its mode between apply
 * calls, so a value or key block that runs across lines stays masked when a reader is fed line by
 * line. redactTail redacts a whole reader and then keeps only the last bytes. printStackTrace
 * sends a stack trace through the same path.
 */
package moe.landaro.nb4a.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogRedactor {

    private LogRedactor() {
    }

    public static void printStackTrace(Throwable throwable) {
        StringWriter buffer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(buffer));
        System.err.print(redact(buffer.toString()));
    }

    /**
     * Each call gets a new State, so an open string or key block never carries over into the next
     * call.
     */
    public static String redact(String input) {
        return new State().apply(input);
    }

    /**
     * The whole reader is redacted in memory before trimming; tailBytes of zero, negative or at
     * least the output length returns everything. Example: 10 bytes and tailBytes 4 give offset 6,
     * moved forward past any continuation bytes.
     */
    public static byte[] redactTail(Reader reader, long tailBytes) throws IOException {
        StringWriter buffer = new StringWriter();
        redact(reader, buffer);
        byte[] redacted = buffer.toString().getBytes(StandardCharsets.UTF_8);
        if (tailBytes <= 0 || tailBytes >= redacted.length) return redacted;
        // The cast cannot overflow, because tailBytes is below redacted.length here.
        int offset = redacted.length - (int) tailBytes;
        // Skip UTF-8 continuation bytes so the tail starts on a character boundary
        while (offset < redacted.length && (redacted[offset] & 0xc0) == 0x80) {
            offset++;
        }
        return Arrays.copyOfRange(redacted, offset, redacted.length);
    }

    /**
     * readLine drops line terminators, so '\n' is added back: "\r\n" becomes "\n" and the output
     * always ends with a newline. One State is shared across lines, so a multi-line value or key
     * block is carried on.
     */
    public static void redact(Reader input, Writer output) throws IOException {
        BufferedReader reader = input instanceof BufferedReader ? (BufferedReader) input : new BufferedReader(input);
        State state = new State();
        for (String line; (line = reader.readLine()) != null; ) {
            output.write(state.apply(line + '\n'));
        }
    }

    /**
     * Every key is bounded by quotes or \b, so a shorter key such as private_key cannot match
     * inside private_key_passphrase and their order does not matter.
     */
    private static final String KEYS =
            "client_key_path|client-key-path|client_key|client-key|password|passwd|uuid|private_key|private-key|" +
                    "private_key_passphrase|private-key-passphrase|pre_shared_key|pre-shared-key|token|secret|authorization|cookie|username|" +
                    "auth|auth_str|auth-str";
    /**
     * Matches a quoted or whole-word key, case-insensitive, plus ':' or '='. Example:
     * "Authorization: Bearer x" keeps "Authorization: " and masks "Bearer x" up to the end of the
     * line.
     */
    private static final Pattern FIELD = Pattern.compile(
            "(?:\"(?:" + KEYS + ")\"|\\b(?:" + KEYS + ")\\b)\\s*[:=]\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern URI = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://");
    private static final Pattern BEGIN = Pattern.compile("-----BEGIN [A-Z0-9 ]*PRIVATE KEY-----");
    private static final Pattern END = Pattern.compile("-----END [A-Z0-9 ]*PRIVATE KEY-----");

    public static final class State {
        private static final int NORMAL = 0, EXPECT = 1, STRING = 2, STRUCTURE = 3, SCALAR = 4, URL = 5;
        /**
         * depth counts open brackets in STRUCTURE mode; quoted is true inside a quoted part of a
         * structure; escape marks a pending backslash; cookie marks a cookie value, which holds
         * several name=value pairs split by ';'.
         */
        int mode, depth;
        boolean escape, quoted, pem, cookie;

        private State() {
        }

        public String apply(String text) {
            StringBuilder out = new StringBuilder();
            int index = 0;
            while (index < text.length()) {
                // Drops everything up to the end of the END marker but keeps its newlines; without
                // END, pem stays set for the next call.
                if (pem) {
                    Matcher end = END.matcher(text);
                    boolean found = end.find(index);
                    int copyTo = found ? end.end() : text.length();
                    for (int i = index; i < copyTo; i++)
                        if (text.charAt(i) == '\n') out.append('\n');
                    pem = !found;
                    index = copyTo;
                    continue;
                }
                char ch = text.charAt(index);
                // Whitespace after the separator is kept; the first other character decides how
                // far the masked value reaches.
                if (mode == EXPECT) {
                    if (Character.isWhitespace(ch)) out.append(ch);
                    else {
                        out.append("\"[REDACTED]\"");
                        escape = quoted = false;
                        if (ch == '"') mode = STRING;
                        else if (ch == '[' || ch == '{') {
                            mode = STRUCTURE;
                            depth = 1;
                        } else {
                            mode = SCALAR;
                            // The index is not advanced, so SCALAR mode checks this character
                            // again: "password=," masks nothing and keeps the comma.
                            continue;
                        }
                    }
                } else if (mode == STRING || mode == STRUCTURE) {
                    // Newlines inside a masked value are kept so the output has as many lines as
                    // the input.
                    if (ch == '\n') out.append('\n');
                    if (escape) escape = false;
                    else if (ch == '\\' && (mode == STRING || quoted)) escape = true;
                    else if (ch == '"') {
                        if (mode == STRING) mode = NORMAL;
                        else quoted = !quoted;
                    } else if (mode == STRUCTURE && !quoted) {
                        if (ch == '[' || ch == '{') depth++;
                        if ((ch == ']' || ch == '}') && --depth == 0) mode = NORMAL;
                    }
                } else {
                    // A scalar ends at , ; } \r or \n (a cookie value not at ;), a URL at whitespace
                    // or <>"'; the boundary character is then scanned as normal text.
                    if (mode == SCALAR || mode == URL) {
                        boolean boundary = mode == URL ? Character.isWhitespace(ch) || "<>\"'".indexOf(ch) >= 0 : (cookie ? ",}\r\n" : ",;}\r\n").indexOf(ch) >= 0;
                        if (boundary) mode = NORMAL;
                        else {
                            index++;
                            continue;
                        }
                    }
                    // Takes the earliest of the three matches from index; on a tie a key block
                    // wins over a key, and a key over a URI.
                    Matcher field = FIELD.matcher(text), begin = BEGIN.matcher(text), url = URI.matcher(text);
                    int fieldAt = field.find(index) ? field.start() : text.length(), beginAt = begin.find(index) ? begin.start() : text.length(), next = Math.min(fieldAt, Math.min(beginAt, url.find(index) ? url.start() : text.length()));
                    out.append(text, index, next);
                    if (next == text.length()) break;
                    if (next == beginAt) {
                        out.append("[REDACTED PRIVATE KEY]");
                        pem = true;
                        index = begin.end();
                        continue;
                    } else if (next == fieldAt) {
                        // The key and separator are copied unchanged.
                        out.append(text, next, field.end());
                        cookie = field.group().toLowerCase(Locale.ROOT).contains("cookie");
                        mode = EXPECT;
                        index = field.end();
                        continue;
                    } else {
                        out.append(text, next, url.end()).append("[REDACTED]");
                        mode = URL;
                        index = url.end();
                        continue;
                    }
                }
                index++;
            }
            return out.toString();
        }
    }
}
