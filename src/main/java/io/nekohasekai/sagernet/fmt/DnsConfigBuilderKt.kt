/*
 * Builds the DNS server list from a local resolver, a direct server and an optional remote server.
 * The servers are chained so each network server resolves its own hostname through the one before
 * it: remote through direct, and direct through local.
 */
@file:JvmName("DnsConfigBuilderKt")

package io.nekohasekai.sagernet.fmt

import moe.landaro.nb4a.SingBoxOptions

fun buildDnsServers(
    directServer: String,
    remoteServer: String?,
    remoteDetour: String?,
) = buildList {
    add(SingBoxOptions.DNSServerOptions().apply {
        type = "local"
        tag = "dns-local"
    })
    add(buildDnsServer(directServer, "dns-direct", "dns-local"))
    remoteServer?.let {
        add(buildDnsServer(it, "dns-remote", "dns-direct", remoteDetour))
    }
}

/**
 * Only addresses with a host get a domain resolver and detour. Local and DHCP entries leave both
 * unset, so a remote detour is dropped for them.
 */
private fun buildDnsServer(
    server: String,
    tag: String,
    domainResolver: String,
    detour: String? = null,
): SingBoxOptions.DNSServerOptions {
    val address = parseDnsServerAddress(server)
    return SingBoxOptions.DNSServerOptions().apply {
        type = address.type
        this.tag = tag
        this.server = address.server
        server_port = address.serverPort
        path = address.path
        interfaceName = address.interfaceName
        if (address.server != null) {
            domain_resolver = domainResolver
            this.detour = detour
        }
    }
}
