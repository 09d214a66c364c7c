package moe.landaro.nb4a.utils

import java.io.StringReader
import java.io.StringWriter
import org.junit.Assert.assertEquals
import org.junit.Test

class LogRedactorTest {

    @Test
    fun masksSecretsByRule() {
        // A key's value up to the next separator.
        assertEquals("user password=\"[REDACTED]\", next", LogRedactor.redact("user password=hunter2, next"))
        // Every cookie of a header, not just the first.
        assertEquals("Cookie: \"[REDACTED]\"", LogRedactor.redact("Cookie: sid=abc; theme=dark; csrf=xyz"))
        // Everything after a URI scheme up to whitespace.
        assertEquals("dial vmess://[REDACTED] failed", LogRedactor.redact("dial vmess://id@host:443 failed"))
        // A PEM private key block, its line breaks kept.
        assertEquals(
            "key:\n[REDACTED PRIVATE KEY]\n\n\nafter",
            LogRedactor.redact("key:\n-----BEGIN PRIVATE KEY-----\nMIIBVQ\n-----END PRIVATE KEY-----\nafter"),
        )
        // A JSON value that runs over two lines stays masked when read line by line.
        val out = StringWriter()
        LogRedactor.redact(StringReader("{\"private_key\": \"abc\ndef\", \"server\": \"h\"}"), out)
        assertEquals("{\"private_key\": \"[REDACTED]\"\n, \"server\": \"h\"}\n", out.toString())
    }

    @Test
    fun redactTailStartsOnCharacterBoundary() {
        // "ééé\n" is 7 bytes; the last 4 start inside the second é, so the tail begins at the third.
        val tail = LogRedactor.redactTail(StringReader("ééé"), 4)
        assertEquals("é\n", String(tail, Charsets.UTF_8))
        assertEquals("ééé\n", String(LogRedactor.redactTail(StringReader("ééé"), 0), Charsets.UTF_8))
    }
}
