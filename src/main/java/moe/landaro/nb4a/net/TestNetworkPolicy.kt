/*
 * Chooses the network that tests run through. While the app's VPN runs, the first usable non-VPN
 * network is taken (physicalOnly); otherwise the active network when usable. A VPN owned by the
 * app is never chosen.
 */
package moe.landaro.nb4a.net

import java.io.IOException

internal object TestNetworkPolicy {
    @Throws(IOException::class)
    fun <T> select(
        active: TestNetworkCandidate<T>?,
        alternatives: List<TestNetworkCandidate<T>>,
        vpnRunning: Boolean,
    ): TestNetworkSelection<T> {
        val candidate = if (vpnRunning) {
            alternatives.firstOrNull { it.usable && !it.vpn && it.network != null }
        } else {
            active?.takeIf { it.usable && !(it.vpn && it.ownedByApp) }
        }
        val network = candidate?.network ?: throw IOException("No usable test network")
        return TestNetworkSelection(network, vpnRunning)
    }

    @Throws(IOException::class)
    fun <T> checkPinned(pinned: TestNetworkSelection<T>, current: TestNetworkSelection<T>) {
        if (pinned != current) throw IOException("Test network changed")
    }
}
