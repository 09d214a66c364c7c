/*
 * Plain JUnit tests, with no Android runner, for the helpers that shape generated configs. They
 * cover how parseDnsServerAddress reads and rejects DNS address forms. They also check how
 * finalizeGeneratedConfig turns routeDnsRule markers and inbound domain strategies into plain DNS
 * and route rules. The last test shows configureOutboundResolver and setChainDetour each clearing
 * or overriding what the other set on an outbound.
 */
package io.nekohasekai.sagernet.fmt

import moe.landaro.nb4a.SingBoxOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GeneratedConfigRulesTest {

    /**
     * Returns the exception message so the checks can match a prefix, suffix or whole text.
     */
    private fun rejected(address: String): String =
        assertThrows(IllegalArgumentException::class.java) { parseDnsServerAddress(address) }.message!!

    @Test
    fun dnsServerAddressForms() {
        // A bare address defaults to udp with no port. A bracketed IPv6 host in a URL keeps its
        // explicit port.
        assertEquals(DnsServerAddress("udp", "2001:db8::53"), parseDnsServerAddress("2001:db8::53"))
        assertEquals(DnsServerAddress("tls", "2001:db8::53", 853), parseDnsServerAddress("tls://[2001:db8::53]:853"))
        assertEquals(DnsServerAddress("https", "dns.example", path = "/dns-query"), parseDnsServerAddress("https://dns.example/dns-query"))
        // The host auto means no interface is named. Any other host, as on the next line, becomes
        // the interface name, and an empty host is refused.
        assertEquals(DnsServerAddress("dhcp"), parseDnsServerAddress("dhcp://auto"))
        assertEquals(DnsServerAddress("dhcp", interfaceName = "wlan0"), parseDnsServerAddress("dhcp://wlan0"))
        assertTrue(rejected("dhcp://").startsWith("DHCP DNS address"))
        assertTrue(rejected("rcode://success").startsWith("rcode servers were removed"))
        assertEquals("unsupported DNS server scheme 'sdns'", rejected("sdns://x"))
        // https keeps a path, but tls rejects one.
        assertTrue(rejected("tls://dns.example/path").endsWith("does not support a URL path"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun finalizeTurnsPolicyMarkersIntoPlainRules() {
        val marked = SingBoxOptions.DNSRule_DefaultOptions().apply {
            domain_suffix = listOf("v4.example")
            // Marks the rule with a server and an ipv4_only strategy instead of setting plain
            // fields.
            routeDnsRule("dns-remote", "ipv4_only")
        }
        val config = mutableMapOf<String, Any?>(
            "dns" to mutableMapOf<String, Any?>("rules" to listOf(marked.asMap())),
            "inbounds" to listOf(mapOf("type" to "mixed", "tag" to "in", "domain_strategy" to "prefer_ipv6")),
        )
        val out = finalizeGeneratedConfig(config)
        val matcher = mapOf("domain_suffix" to listOf("v4.example"))
        // The one marked rule becomes two, in this order. First comes an AND rule that answers
        // AAAA queries for the matched domains with a predefined NOERROR response. Then the plain
        // matcher is sent to dns-remote, so only queries the first rule lets through reach it.
        assertEquals(
            listOf(
                mapOf(
                    "type" to "logical", "mode" to "and",
                    "rules" to listOf(matcher, mapOf("query_type" to listOf("AAAA"))),
                    "action" to "predefined", "rcode" to "NOERROR",
                ),
                matcher + ("server" to "dns-remote"),
            ),
            (out["dns"] as Map<String, Any?>)["rules"],
        )
        val inbound = (out["inbounds"] as List<Map<String, Any?>>).single()
        // The inbound's domain_strategy is removed from the inbound and turned into route resolve
        // rules.
        assertFalse(inbound.containsKey("domain_strategy"))
        val resolve = (out["route"] as Map<String, Any?>)["rules"] as List<Map<String, Any?>>
        // The first resolve rule carries the marker's ipv4_only and nests the inbound match with
        // the domain matcher. The second keeps the inbound's former prefer_ipv6.
        assertEquals(listOf("ipv4_only", "prefer_ipv6"), resolve.map { it["strategy"] })
        assertEquals(listOf(mapOf("inbound" to listOf("in")), matcher), resolve[0]["rules"])

        // An unknown strategy name makes finalizeGeneratedConfig throw.
        val bad = SingBoxOptions.DNSRule_DefaultOptions().apply { routeDnsRule("dns-remote", "ipv5_only") }
        assertThrows(IllegalArgumentException::class.java) {
            finalizeGeneratedConfig(mutableMapOf("dns" to mutableMapOf<String, Any?>("rules" to listOf(bad.asMap()))))
        }
    }

    @Test
    fun chainDetourAndOutboundResolverReplaceEachOther() {
        val option = SingBoxOptions.Outbound()
        // With the third argument false the given strategy is kept. After setChainDetour clears
        // the resolver, calling again with true stores as_is instead.
        OutboundDialerConfigKt.configureOutboundResolver(option, "ipv4_only", false)
        assertEquals(mapOf("server" to "dns-direct", "strategy" to "ipv4_only"), option.asMap()["domain_resolver"])
        OutboundDialerConfigKt.setChainDetour(option, "front")
        assertEquals("front", option.asMap()["detour"])
        assertNull(option.asMap()["domain_resolver"])
        OutboundDialerConfigKt.configureOutboundResolver(option, "ipv4_only", true)
        assertEquals(mapOf("server" to "dns-direct", "strategy" to "as_is"), option.asMap()["domain_resolver"])

        // A custom option that already names its own domain_resolver keeps it.
        val custom = SingBoxOptions.CustomSingBoxOption(mapOf("type" to "socks", "domain_resolver" to "own"))
        OutboundDialerConfigKt.configureOutboundResolver(custom, "", false)
        assertEquals("own", custom.asMap()["domain_resolver"])
    }
}
