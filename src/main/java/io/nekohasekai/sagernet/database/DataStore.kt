/*
 * The app's settings (configurationStore), the scratch values of the profile editor
 * (profileCacheStore), and the service's runtime state.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.VpnService
import moe.landaro.nb4a.utils.ClashApiSecretStore

object DataStore {

    val configurationStore = PreferenceStore("configuration")
    val profileCacheStore = PreferenceStore("profile_cache")

    // Runtime only, never stored.
    @Volatile
    var serviceState = BaseService.State.Idle
    @Volatile
    var vpnService: VpnService? = null

    var selectedProxy by configurationStore.long("selectedProxy", 0L)
    var selectedGroup by configurationStore.long("selectedGroup", 0L)

    /** "vpn" or "proxy". */
    var serviceMode by configurationStore.string("serviceMode", "vpn")
    var mixedPort by configurationStore.stringInt("mixedPort", 2080)
    var bypassLan by configurationStore.boolean("bypassLan", true)
    var enableFakeDns by configurationStore.boolean("enableFakeDns", false)
    var appendHttpProxy by configurationStore.boolean("appendHttpProxy", false)

    var remoteDns by configurationStore.string("remoteDns", "https://dns.google/dns-query")
    var directDns by configurationStore.string("directDns", "local")

    /** Per-app proxy: when on, individual (packages, one a line) is bypassed or proxied alone. */
    var proxyApps by configurationStore.boolean("proxyApps", false)
    var bypass by configurationStore.boolean("bypass", false)
    var individual by configurationStore.string("individual", "")

    var enableClashAPI by configurationStore.boolean("enableClashAPI", false)
    var clashApiPort by configurationStore.stringInt("clashApiPort", 9090)
    var yacdURL by configurationStore.string("yacdURL", "http://127.0.0.1:9090/ui")

    /** The controller and secret of the running Clash API; throws IOException when none is active. */
    fun activeClashApi(): ClashApiSecretStore.Credentials = ClashApiSecretStore(SagerNet.application.filesDir).active()
}
