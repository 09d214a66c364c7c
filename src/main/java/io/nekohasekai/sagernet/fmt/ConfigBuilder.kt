/*
 * Builds the sing-box configuration for one profile. The profile (or each member of a chain, with
 * the group's front and landing proxies around it) becomes an outbound; each hop after the first
 * dials through the one before it (setChainDetour), the first resolves its server through
 * dns-direct (configureOutboundResolver). Beans that need an external plugin become a socks
 * outbound to the plugin on 127.0.0.1 plus a loopback direct inbound that carries the plugin's own
 * traffic to the server; their ports are listed in externalIndex. A profile in full-config JSON
 * mode (or a ConfigBean of a whole config) is the configuration itself.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.VpnTunPlan
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.hysteria.buildSingBoxOutboundHysteriaBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.shadowsocks.buildSingBoxOutboundShadowsocksBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.socks.buildSingBoxOutboundSocksBean
import io.nekohasekai.sagernet.fmt.ssh.SSHBean
import io.nekohasekai.sagernet.fmt.ssh.buildSingBoxOutboundSSHBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.tuic.buildSingBoxOutboundTuicBean
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import io.nekohasekai.sagernet.fmt.v2ray.buildSingBoxOutboundStandardV2RayBean
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import io.nekohasekai.sagernet.fmt.wireguard.buildSingBoxEndpointWireGuardBean
import io.nekohasekai.sagernet.ktx.app
import java.net.InetAddress
import java.net.ServerSocket
import moe.landaro.nb4a.SingBoxOptions
import moe.landaro.nb4a.proxy.anytls.AnyTLSBean
import moe.landaro.nb4a.proxy.anytls.buildSingBoxOutboundAnyTLSBean
import moe.landaro.nb4a.proxy.config.ConfigBean
import moe.landaro.nb4a.utils.ClashApiSecretStore
import moe.landaro.nb4a.utils.JavaUtil
import moe.landaro.nb4a.utils.Util

/**
 * Tag of the main chain's last hop: route.final points here, and so does any rule whose outbound
 * is 0.
 */
private const val TAG_PROXY = "proxy"
/**
 * Rules with outbound -1 point here; the tag is also how the DNS step picks dns-direct for a rule.
 */
private const val TAG_DIRECT = "direct"
/**
 * Rules with outbound -2 point here, and such rules get no DNS rule of their own.
 */
private const val TAG_BLOCK = "block"

/**
 * profileTagMap maps each built profile id to its outbound tag; each externalIndex entry maps the
 * local ports of one chain's plugins to their profiles.
 */
class ConfigBuildResult(
    val config: String,
    val externalIndex: List<IndexEntity>,
    val profileTagMap: Map<Long, String>,
) {
    /**
     * Keys are the local ports that the SOCKS outbounds dial, one per hop that needs a plugin, in
     * chain order; values are the profiles behind those ports.
     */
    data class IndexEntity(val chain: LinkedHashMap<Int, ProxyEntity>)
}

/** Hysteria version 1 over anything but UDP, and TUIC before version 5, have no native outbound. */
private fun needsExternalPlugin(bean: AbstractBean) =
    bean is HysteriaBean && bean.protocolVersion != 2 && bean.protocol != 0 ||
        bean is TuicBean && bean.protocolVersion != 5

private fun JsonObject.toMap(): MutableMap<String, Any?> =
    JavaUtil.gson.fromJson(this, object : TypeToken<MutableMap<String, Any?>>() {}.type)

/**
 * Binding port 0 on loopback lets the OS choose an unused port; `use` closes the socket, so the
 * returned number is not bound by anything.
 */
private fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/**
 * forTest builds only what a URL test dials (no inbounds, rules or Clash API); forExport leaves
 * out the Clash API and its secret; forJsonEditor leaves the app's VPN settings (auto_route,
 * routes, per-app packages) off the tun inbound, so the JSON editor fills them in visibly.
 */
fun buildConfig(
    proxy: ProxyEntity,
    forTest: Boolean = false,
    forExport: Boolean = false,
    forJsonEditor: Boolean = false,
): ConfigBuildResult {
    val main = proxy.requireBean()
    // FULL mode is tested first, so a ConfigBean in FULL mode uses customConfigJson rather than
    // its own config.
    val whole = when {
        main.jsonMode == NodeJson.FULL -> main.customConfigJson
        main is ConfigBean && main.type == 0 -> main.config
        else -> null
    }
    if (whole != null) {
        // A whole config is returned as written: no rules, DNS, inbounds or plugin index are
        // added, and the profile maps to whatever tag NodeJson.runtimeTag finds in it.
        return ConfigBuildResult(whole, emptyList(), mapOf(proxy.id to NodeJson.runtimeTag(NodeJson.parse(whole))))
    }

    // These lists are filled by buildChain and the rule loop below, then placed into the config;
    // linked maps keep their JSON keys in insertion order.
    val outbounds = ArrayList<Map<String, Any?>>()
    val endpoints = ArrayList<Map<String, Any?>>()
    val inbounds = ArrayList<Map<String, Any?>>()
    val routeRules = ArrayList<Map<String, Any?>>()
    val dnsRules = ArrayList<SingBoxOptions.DNSRule_DefaultOptions>()
    val profileTagMap = LinkedHashMap<Long, String>()
    val externalIndex = ArrayList<ConfigBuildResult.IndexEntity>()
    // Each built hop's map, keyed by tag, so restoreOutbounds can put the hops back after a legacy
    // merge.
    val generated = LinkedHashMap<String, Map<String, Any?>>()

    // Custom outbound JSON is checked before the type branches, so it overrides any bean type. A
    // ChainBean, or any type not listed here, throws and aborts the whole build.
    fun buildOutbound(bean: AbstractBean, tag: String): SingBoxOptions.SingBoxOption = when {
        bean.jsonMode == NodeJson.OUTBOUND ->
            SingBoxOptions.CustomSingBoxOption(NodeJson.outbound(bean.customOutboundJson, tag).toMap())

        bean is ConfigBean && bean.type == 1 ->
            SingBoxOptions.CustomSingBoxOption(NodeJson.outbound(bean.config, tag).toMap())

        // Only the V2Ray, Hysteria and TUIC builders receive forTest.
        bean is StandardV2RayBean -> buildSingBoxOutboundStandardV2RayBean(bean, forTest)
        bean is HysteriaBean -> buildSingBoxOutboundHysteriaBean(bean, forTest)
        bean is TuicBean -> buildSingBoxOutboundTuicBean(bean, forTest)
        bean is AnyTLSBean -> buildSingBoxOutboundAnyTLSBean(bean)
        bean is SOCKSBean -> buildSingBoxOutboundSocksBean(bean)
        bean is ShadowsocksBean -> buildSingBoxOutboundShadowsocksBean(bean)
        bean is SSHBean -> buildSingBoxOutboundSSHBean(bean)
        // WireGuard is built as an endpoint; the type check further down places it in endpoints,
        // not outbounds.
        bean is WireGuardBean -> buildSingBoxEndpointWireGuardBean(bean)
        else -> throw IllegalArgumentException("Unsupported profile type ${bean.javaClass.simpleName}")
    }

    // Returns the tag of the chain's last hop, the one traffic is sent to.
    fun buildChain(entity: ProxyEntity, mainTag: String): String {
        // The group may be missing; then there is no front or landing proxy.
        val group = SagerDatabase.groupDao.getById(entity.groupId)
        // Member ids that no longer exist are dropped. A profile that is not a chain becomes a
        // one-hop chain of itself.
        val members = entity.chainBean?.proxies?.mapNotNull { SagerDatabase.proxyDao.getById(it) } ?: listOf(entity)
        // The front proxy comes first and the landing proxy last; an id of 0 or less means none.
        val profiles = listOfNotNull(group?.frontProxy?.takeIf { it > 0 }?.let { SagerDatabase.proxyDao.getById(it) }) +
            members + listOfNotNull(group?.landingProxy?.takeIf { it > 0 }?.let { SagerDatabase.proxyDao.getById(it) })
        // Fails with IllegalArgumentException when, for example, a chain's members are all deleted
        // and the group has no front or landing proxy.
        require(profiles.isNotEmpty()) { "Empty proxy chain" }
        val plugins = LinkedHashMap<Int, ProxyEntity>()
        var previous: String? = null
        // With mainTag "proxy", a front proxy plus two members gives the tags proxy-0, proxy-1 and
        // proxy; the index counts the front proxy.
        profiles.forEachIndexed { index, item ->
            val tag = if (index == profiles.lastIndex) mainTag else "$mainTag-$index"
            val bean = item.requireBean()
            // A bean with custom outbound JSON skips the plugin, even if its protocol would
            // otherwise need one.
            val option = if (needsExternalPlugin(bean) && bean.jsonMode != NodeJson.OUTBOUND) {
                // The outbound below dials the plugin through this port.
                val port = freePort()
                val mappingTag = "plugin-$port"
                plugins[port] = item
                // A second free port: this loopback direct inbound forwards whatever connects to
                // it to the bean's real server address and port.
                inbounds += linkedMapOf(
                    "type" to "direct",
                    "tag" to mappingTag,
                    "listen" to "127.0.0.1",
                    "listen_port" to freePort(),
                    "override_address" to bean.serverAddress,
                    "override_port" to bean.serverPort,
                )
                // Traffic entering that inbound leaves through the previous hop, or goes direct
                // for the first hop, so the plugin's own connection stays inside the chain.
                routeRules += linkedMapOf("inbound" to listOf(mappingTag), "outbound" to (previous ?: TAG_DIRECT))
                SingBoxOptions.Outbound_SocksOptions().apply {
                    type = "socks"
                    server = "127.0.0.1"
                    server_port = port
                    ProtocolOptions.applyTo(this, bean, external = true)
                }
            } else buildOutbound(bean, tag).also { option ->
                OutboundDialerConfigKt.configureOutboundResolver(option, "", false)
                // Each hop after the first dials through the hop before it; for example, proxy-1
                // detours through proxy-0.
                previous?.let { OutboundDialerConfigKt.setChainDetour(option, it) }
            }
            // The chain tag overwrites any tag the builder or the custom JSON set.
            val map = option.asMap().also { it["tag"] = tag }
            if (map["type"] == "wireguard") endpoints += map else outbounds += map
            generated[tag] = map
            // If a profile appears twice in a chain, the later tag wins.
            profileTagMap[item.id] = tag
            previous = tag
        }
        // The chain entity itself maps to the last hop's tag.
        profileTagMap[entity.id] = mainTag
        // An index entry is added only when the chain has at least one plugin hop.
        if (plugins.isNotEmpty()) externalIndex += ConfigBuildResult.IndexEntity(plugins)
        return mainTag
    }

    // The main chain is built first, so a rule whose outbound is one of its profiles reuses that
    // hop's tag through profileTagMap.
    val mainTag = buildChain(proxy, TAG_PROXY)
    outbounds += linkedMapOf("type" to "direct", "tag" to TAG_DIRECT)
    outbounds += linkedMapOf("type" to "block", "tag" to TAG_BLOCK)

    // Test builds carry no rules. The others take the enabled rules in id order.
    if (!forTest) for (rule in SagerDatabase.rulesDao.allRules()) {
        if (!rule.enabled) continue
        val matchers = LinkedHashMap<String, MutableList<String>>()
        // The prefix picks the matcher: "full:" is an exact domain, "keyword:" a substring,
        // "regexp:" a regex. Anything else is a suffix, with "domain:" stripped, so
        // "domain:example.com" and "example.com" both give domain_suffix example.com.
        rule.domains.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            val (key, value) = when {
                line.startsWith("full:") -> "domain" to line.removePrefix("full:")
                line.startsWith("keyword:") -> "domain_keyword" to line.removePrefix("keyword:")
                line.startsWith("regexp:") -> "domain_regex" to line.removePrefix("regexp:")
                else -> "domain_suffix" to line.removePrefix("domain:")
            }
            matchers.getOrPut(key) { ArrayList() } += value
        }
        // A rule with only blank lines is skipped.
        if (matchers.isEmpty()) continue
        // For any other id, a profile already built reuses its tag. Otherwise its chain is built
        // with the tag rule-<rule id>. If that profile no longer exists, the rule is dropped.
        val target = when (rule.outbound) {
            0L -> mainTag
            -1L -> TAG_DIRECT
            -2L -> TAG_BLOCK
            else -> profileTagMap[rule.outbound]
                ?: SagerDatabase.proxyDao.getById(rule.outbound)?.let { buildChain(it, "rule-${rule.id}") }
                ?: continue
        }
        // The copy keeps each matcher key with its list and adds the outbound.
        routeRules += LinkedHashMap<String, Any?>(matchers).also { it["outbound"] = target }
        // Domains sent direct resolve through dns-direct, all others through dns-remote; blocked
        // domains get no DNS rule.
        if (target != TAG_BLOCK) dnsRules += SingBoxOptions.DNSRule_DefaultOptions().apply {
            domain = matchers["domain"]
            domain_suffix = matchers["domain_suffix"]
            domain_keyword = matchers["domain_keyword"]
            domain_regex = matchers["domain_regex"]
            routeDnsRule(if (target == TAG_DIRECT) "dns-direct" else "dns-remote", null)
        }
    }

    // Any other mode runs without the tun inbound and always gets the mixed inbound.
    val vpn = DataStore.serviceMode == "vpn"
    // A blank remote DNS becomes null, and then dns-direct is the final DNS server.
    val remoteDns = DataStore.remoteDns.takeIf { it.isNotBlank() }
    val dnsServers = buildDnsServers(DataStore.directDns, remoteDns, mainTag).toMutableList()
    // Fake IP is used only for live VPN runs. Its A/AAAA rule comes after the per-rule DNS rules,
    // so those match their domains first.
    if (vpn && !forTest && DataStore.enableFakeDns) {
        dnsServers += SingBoxOptions.DNSServerOptions().apply {
            type = "fakeip"
            tag = "dns-fake"
            inet4_range = "198.18.0.0/15"
            inet6_range = "fc00::/18"
        }
        dnsRules += SingBoxOptions.DNSRule_DefaultOptions().apply {
            query_type = listOf("A", "AAAA")
            routeDnsRule("dns-fake", null)
        }
    }
    if (!forTest) {
        val tunAddresses = listOf("172.19.0.1/28", "fdfe:dcba:9876::1/126")
        // Inserted at index 0 so tun-in is the first inbound.
        if (vpn) inbounds.add(0, linkedMapOf<String, Any?>(
            "type" to "tun",
            "tag" to "tun-in",
            "address" to tunAddresses,
            "mtu" to 9000,
            "stack" to "mixed",
        ).also { tun ->
            if (forJsonEditor) return@also
            // The JSON editor gets the tun inbound without auto_route, routes or package lists.
            tun["auto_route"] = true
            // As the JSON editor's preview routes it: private ranges left out, the fake DNS ranges,
            // then a host route per tun address and per DNS server, so DNS reaches hijack-dns.
            if (DataStore.bypassLan) {
                val addresses = tunAddresses.map { it.substringBefore('/') } + VpnTunPlan().apply {
                    ipv4 = tunAddresses.filter { ':' !in it }
                    ipv6 = tunAddresses.filter { ':' in it }
                }.dnsServers()
                tun["route_address"] = app.resources.getStringArray(R.array.bypass_private_route).asList() + "2000::/3" +
                    (if (DataStore.enableFakeDns) listOf("198.18.0.0/15", "fc00::/18") else emptyList()) +
                    addresses.map { if (':' in it) "$it/128" else "$it/32" }
            }
            if (DataStore.proxyApps) {
                // Blank lines are dropped, and the set removes duplicate package names.
                val packages = DataStore.individual.lines().filter { it.isNotBlank() }.toMutableSet()
                // In either mode the app's own traffic enters the tun: bypass mode removes it from
                // the exclude list, and the other mode adds it to the include list.
                if (DataStore.bypass) packages -= app.packageName else packages += app.packageName
                tun[if (DataStore.bypass) "exclude_package" else "include_package"] = packages.toList()
            }
        })
        // The mixed inbound comes right after tun-in in VPN mode, or first otherwise.
        if (!vpn || DataStore.appendHttpProxy) inbounds.add(if (vpn) 1 else 0, linkedMapOf(
            "type" to "mixed",
            "tag" to "mixed-in",
            "listen" to "127.0.0.1",
            "listen_port" to DataStore.mixedPort,
        ))
        // Put ahead of the user rules, so connections are sniffed and DNS queries hijacked before
        // any domain rule routes them.
        if (vpn) routeRules.addAll(0, listOf(
            linkedMapOf("action" to "sniff"),
            linkedMapOf("protocol" to "dns", "action" to "hijack-dns"),
        ))
    }

    // Test builds log at panic level only.
    val config = linkedMapOf<String, Any?>(
        "log" to linkedMapOf("level" to if (forTest) "panic" else "warn"),
        "dns" to linkedMapOf(
            "servers" to dnsServers.map { it.asMap() },
            "rules" to dnsRules.map { it.asMap() },
            "final" to if (remoteDns != null) "dns-remote" else "dns-direct",
        ),
        "inbounds" to inbounds,
        "outbounds" to outbounds,
        "endpoints" to endpoints,
        "route" to linkedMapOf(
            "rules" to routeRules,
            "final" to mainTag,
            "auto_detect_interface" to true,
        ),
    )
    // A new secret is made on every live build.
    if (!forTest && !forExport && DataStore.enableClashAPI) {
        config["experimental"] = linkedMapOf(
            "clash_api" to linkedMapOf(
                "external_controller" to "127.0.0.1:${DataStore.clashApiPort}",
                "secret" to ClashApiSecretStore.newSecret(),
            ),
        )
    }
    // A legacy whole-config override is merged on top; the generated outbounds are put back
    // afterwards so the override cannot drop them.
    NodeJson.legacyFull(main).takeIf { it.isNotBlank() }?.let {
        Util.mergeMap(config, NodeJson.parse(it).toMap())
        NodeJson.restoreOutbounds(config, generated)
    }
    // The config map is passed through finalizeGeneratedConfig and then written out as JSON with
    // Gson.
    return ConfigBuildResult(
        JavaUtil.gson.toJson(finalizeGeneratedConfig(config)),
        externalIndex,
        profileTagMap,
    )
}
