/*
 * A possibly null network plus usability, VPN and app-ownership flags.
 */
package moe.landaro.nb4a.net

data class TestNetworkCandidate<T>(
    val network: T?,
    val usable: Boolean,
    val vpn: Boolean,
    val ownedByApp: Boolean = false,
)
