/*
 * Collects the interface names of networks that report NET_CAPABILITY_NOT_VPN, only when protect
 * is set. It passes them to NodeJson's VPN check, either the legacy one or the current one
 * depending on the flag.
 */
package io.nekohasekai.sagernet.fmt

import android.net.NetworkCapabilities

import com.google.gson.JsonObject

import io.nekohasekai.sagernet.SagerNet

fun requireAndroidJsonVpn(json: JsonObject, protect: Boolean, legacy: Boolean = false) {
    val ignored = if (protect) try {
        SagerNet.connectivity.allNetworks.mapNotNull { network ->
            SagerNet.connectivity.getNetworkCapabilities(network)
                ?.takeIf { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) }
                ?.let { SagerNet.connectivity.getLinkProperties(network)?.interfaceName }
        }.toSet()
    } catch (_: Exception) {
        // Any failure while querying the connectivity service leaves the set empty instead of
        // aborting.
        emptySet()
    } else emptySet()
    if (legacy) NodeJson.requireLegacyVpnProtection(json, protect, ignored)
    else NodeJson.requireVpn(json, protect, ignored)
}
