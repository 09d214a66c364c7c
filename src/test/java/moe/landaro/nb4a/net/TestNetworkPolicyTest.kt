/*
 * Checks how TestNetworkPolicy picks a test network. While the VPN runs, the first usable non-VPN
 * alternative is taken. Otherwise only a usable active network is taken, and never the app's own
 * VPN. checkPinned fails when either the network or the flag differs.
 */
package moe.landaro.nb4a.net

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TestNetworkPolicyTest {
    private val appVpn = TestNetworkCandidate("app-vpn", usable = true, vpn = true, ownedByApp = true)
    private val wifi = TestNetworkCandidate("wifi", usable = true, vpn = false)
    private val offline = TestNetworkCandidate("cell", usable = false, vpn = false)

    @Test
    fun avoidsTheAppsOwnVpn() {
        // appVpn is skipped as a VPN and offline as unusable, leaving wifi.
        assertEquals(
            TestNetworkSelection("wifi", physicalOnly = true),
            TestNetworkPolicy.select(appVpn, listOf(appVpn, offline, wifi), vpnRunning = true),
        )
        assertEquals(TestNetworkSelection("wifi", false), TestNetworkPolicy.select(wifi, listOf(wifi), false))
        // With the VPN stopped, alternatives are never read, so the listed wifi cannot rescue an
        // active app VPN.
        assertThrows(IOException::class.java) { TestNetworkPolicy.select(appVpn, listOf(appVpn, wifi), false) }
        // No alternative is both usable and non-VPN.
        assertThrows(IOException::class.java) { TestNetworkPolicy.select(offline, listOf(appVpn, offline), true) }
    }

    @Test
    fun changedNetworkFailsThePinnedCheck() {
        TestNetworkPolicy.checkPinned(TestNetworkSelection("wifi", false), TestNetworkSelection("wifi", false))
        assertThrows(IOException::class.java) {
            TestNetworkPolicy.checkPinned(TestNetworkSelection("wifi", false), TestNetworkSelection("cell", false))
        }
        assertThrows(IOException::class.java) {
            // The same network with a different physicalOnly flag still counts as changed.
            TestNetworkPolicy.checkPinned(TestNetworkSelection("wifi", false), TestNetworkSelection("wifi", true))
        }
    }
}
