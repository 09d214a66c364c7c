/*
 * Parses a user-entered DNS server string into a DnsServerAddress, throwing
 * IllegalArgumentException with a readable message for any rejected form. "local" and dhcp
 * addresses are handled before any host parsing. Other schemes are parsed as an https URL to
 * extract host, port and path.
 */
@file:JvmName("DnsServerAddressKt")

package io.nekohasekai.sagernet.fmt

import java.net.URI
import java.util.Locale

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun parseDnsServerAddress(input: String): DnsServerAddress {
    val address = input.trim()
    require(address.isNotEmpty()) { "DNS server address is empty" }
    if (address == "local") return DnsServerAddress("local")
    require(address != "fakeip") {
        "FakeIP is managed by the SakuraBox FakeDNS option, not a DNS preference server"
    }
    val schemeIndex = address.indexOf("://")
    val scheme = if (schemeIndex >= 0) {
        address.substring(0, schemeIndex).lowercase(Locale.ROOT)
    } else {
        "udp"
    }
    val remainder = if (schemeIndex >= 0) address.substring(schemeIndex + 3) else address
    if (scheme == "dhcp") {
        val interfaceName = remainder.trimEnd('/')
        require(
            interfaceName.isNotBlank() &&
                '/' !in interfaceName && '?' !in interfaceName &&
                '#' !in interfaceName && '@' !in interfaceName
        ) {
            "DHCP DNS address must be dhcp://auto or dhcp://<interface>"
        }
        return DnsServerAddress(
            type = scheme,
            interfaceName = interfaceName.takeIf { it != "auto" },
        )
    }
    require(scheme in setOf("udp", "tcp", "tls", "https", "quic", "h3")) {
        when (scheme) {
            "rcode" -> "rcode servers were removed; use a DNS predefined rule instead"
            "fakeip" -> "FakeIP is managed by the SakuraBox FakeDNS option, not a DNS preference server"
            else -> "unsupported DNS server scheme '$scheme'"
        }
    }
    // Bracket wrapping applies only to scheme-less input; with a scheme, an IPv6 host must already
    // be bracketed.
    val authority = if (schemeIndex >= 0) remainder else {
        // Wrap a bare IPv6 address (`2001:4860:4860::8888`) in brackets so it parses as a URI host.
        if (remainder.count { it == ':' } > 1 && !remainder.startsWith("[")) {
            "[$remainder]"
        } else {
            remainder
        }
    }
    val uri = try {
        URI("https://$authority")
    } catch (error: Exception) {
        throw IllegalArgumentException("Invalid DNS server address '$address'", error)
    }
    require(uri.rawUserInfo == null) {
        "DNS server address must not contain credentials"
    }
    require(uri.rawQuery == null && uri.rawFragment == null) {
        "DNS server address query and fragment components are not supported"
    }
    // The host reported in the result comes from OkHttp's parser, not from URI.
    val parsed = "https://$authority".toHttpUrlOrNull()
        ?: throw IllegalArgumentException("Invalid DNS server address '$address'")
    val path = uri.rawPath.orEmpty()
    require(
        scheme == "https" || scheme == "h3" ||
            path.isEmpty() || path == "/"
    ) {
        "DNS server scheme '$scheme' does not support a URL path"
    }
    // URI reports -1 when no port is given, which becomes null; an explicit port 0 is rejected.
    // A host with an underscore leaves URI a registry-based authority, so the port is read from it.
    val port = uri.port.takeIf { it >= 0 } ?: uri.rawAuthority?.substringAfterLast(':', "")?.toIntOrNull()
    require(port == null || port in 1..65535) { "DNS server port must be between 1 and 65535" }
    return DnsServerAddress(
        type = scheme,
        server = parsed.host,
        serverPort = port,
        path = path.takeIf { it.isNotEmpty() && it != "/" },
    )
}
