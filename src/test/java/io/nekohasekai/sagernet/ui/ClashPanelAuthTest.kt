/*
 * Checks the local controller panel's credentials handling. clashPanelBootstrap is expected to
 * serve only the loopback controller's /ui path with no query overrides. It must also reject a
 * panel origin that lacks the expected sakurabox label. ClashApiSecretStore must keep the panel
 * origin when the controller address and secret change, and throw IOException on a truncated
 * session file.
 */
package io.nekohasekai.sagernet.ui

import moe.landaro.nb4a.utils.ClashApiSecretStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.nio.file.Files

class ClashPanelAuthTest {

    /**
     * The label is sixty-four hex characters, the origin form the bootstrap accepts.
     */
    private val origin = "http://sakurabox-" + "0a".repeat(32) + ".localhost"
    private val credentials = ClashApiSecretStore.Credentials("127.0.0.1:9090", "secret", origin)

    @Test
    fun bootstrapServesOnlyTheLocalPanelWithoutOverrides() {
        // The bootstrap text must contain the quoted origin followed by /ui/.
        assertTrue(clashPanelBootstrap("http://127.0.0.1:9090/ui", credentials).contains("\"$origin/ui/\""))
        for (url in listOf(
            "http://panel.example:9090/ui",
            "http://127.0.0.1:9090/ui?%73ecret=x",
            "http://127.0.0.1:9090/ui/?hostname=panel.example",
        )) {
            assertThrows(url, IllegalArgumentException::class.java) { clashPanelBootstrap(url, credentials) }
        }
        val badOrigin = ClashApiSecretStore.Credentials("127.0.0.1:9090", "secret", "http://panel.localhost")
        assertThrows(IllegalArgumentException::class.java) {
            clashPanelBootstrap("http://127.0.0.1:9090/ui", badOrigin)
        }
    }

    @Test
    fun secretStoreKeepsPanelOriginAndRefusesCorruptRecord() {
        val dir = Files.createTempDirectory("clash-api").toFile()
        try {
            val store = ClashApiSecretStore(dir)
            store.activate("127.0.0.1:9090", "one")
            val first = store.active().panelOrigin
            store.activate("127.0.0.1:9091", "two")
            // Activating a new controller and secret keeps the first panel origin but replaces the
            // secret.
            assertEquals(first, store.active().panelOrigin)
            assertEquals("two", store.active().secret)
            // Overwrites the session record with truncated JSON, which active() must refuse with
            // IOException.
            File(dir, "clash-api-session.json").writeText("{\"controller\":")
            assertThrows(IOException::class.java) { store.active() }
        } finally {
            dir.deleteRecursively()
        }
    }
}
