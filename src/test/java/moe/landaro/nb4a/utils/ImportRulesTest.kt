package moe.landaro.nb4a.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.yaml.snakeyaml.error.YAMLException

class ImportRulesTest {

    private fun deflate(data: ByteArray): ByteArray {
        val deflater = Deflater().apply { setInput(data); finish() }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return out.toByteArray()
    }

    @Test
    fun inflateRejectsTruncatedAndTrailingData() {
        val text = "{\"outbounds\":[]}".repeat(50).toByteArray()
        val compressed = deflate(text)
        assertArrayEquals(text, ImportLimits.inflate(compressed))
        val truncated = assertThrows(IOException::class.java) { ImportLimits.inflate(compressed.copyOf(compressed.size - 4)) }
        assertEquals("Truncated, dictionary-dependent or stalled compressed configuration", truncated.message)
        val trailing = assertThrows(IOException::class.java) { ImportLimits.inflate(compressed + 0) }
        assertEquals("Trailing data in compressed configuration", trailing.message)
    }

    @Test
    fun zipEntriesShareOneExpansionBudget() {
        val entry = ByteArray(22 * 1024 * 1024) { ' '.code.toByte() }
        val archive = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                for (name in listOf("a.json", "b.json", "c.json")) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(entry)
                    zip.closeEntry()
                }
            }
        }.toByteArray()
        ImportLimits.ZipReader(ByteArrayInputStream(archive)).use { reader ->
            assertEquals("a.json", reader.next().name)
            assertEquals("b.json", reader.next().name)
            assertThrows(ImportLimits.InputLimitException::class.java) { reader.next() }
        }
    }

    @Test
    fun namesAreNumberedInOrder() {
        val names = ImportLimits.Names()
        assertEquals(
            listOf("A", "A (1)", "A (2)", "B", "B (1)"),
            listOf("A", "A", "A", "B", "B").map(names::allocate),
        )
    }

    @Test
    fun safeYamlRefusesUnsafeDocuments() {
        assertEquals(mapOf("proxies" to listOf("a")), SafeYaml.loadMap("proxies: [a]"))
        val laughs = "a: &a [x, x]\n" + (1..60).joinToString("\n") { "k$it: [*a, *a]" }
        for (yaml in listOf("a: 1\na: 2", laughs, "a: &r [*r]", "- a\n- b", "")) {
            assertThrows(yaml, YAMLException::class.java) { SafeYaml.loadMap(yaml) }
        }
    }

    @Test
    fun assetNamesCannotEscapeTheirFolder() {
        val folder = Files.createTempDirectory("assets").toFile()
        assertEquals(File(folder.canonicalFile, "geo.db"), AssetPaths.destination(folder, "geo.db"))
        for (name in listOf("../geo.db", "..", "sub/geo.db", "sub\\geo.db", "/etc/geo.db", "c:geo.db", "")) {
            assertThrows(name, IOException::class.java) { AssetPaths.destination(folder, name) }
        }
    }
}
