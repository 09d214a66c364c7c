/*
 * Pins the rules around user-supplied node JSON. NodeJson.parse is checked for its depth, size,
 * duplicate-key and number limits. Other tests cover validateReferences on outbound tags and
 * cycles, requireVpn on the tun inbound, and testConfig and tcpTarget deriving a test target. The
 * remaining tests cover NodeJsonReload.changed, ConnectionSecurity choosing TLS, Reality or none
 * from bean fields, and the EditorSaveGuard state machine. Each rule is checked through the
 * ErrorKind or message of the NodeJson.Invalid it raises.
 */
package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.fmt.ConnectionSecurity.Mode
import io.nekohasekai.sagernet.fmt.NodeJson.ErrorKind
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.ui.profile.EditorSaveGuard
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import moe.landaro.nb4a.proxy.anytls.AnyTLSBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NodeJsonRulesTest {

    /**
     * Returns the thrown Invalid so callers can check its kind or message.
     */
    private fun fail(block: () -> Unit) = assertThrows(NodeJson.Invalid::class.java) { block() }
    private fun json(text: String) = NodeJson.parse(text)
    /**
     * Builds an object nested to the given depth: nest(3) is {"a":{"a":{}}}.
     */
    private fun nest(levels: Int) = "{\"a\":".repeat(levels - 1) + "{}" + "}".repeat(levels - 1)

    @Test
    fun parseKeepsItsLimits() {
        // Depth 64 parses and 65 is refused.
        json(nest(64))
        assertEquals("JSON exceeds 64 levels", fail { json(nest(65)) }.message)
        // A hundred brackets and an escaped quote inside a string value do not count as nesting.
        json("{\"a\":\"" + "[".repeat(100) + "\\\"{\"}")
        assertEquals("JSON exceeds 2 MiB", fail { json("{\"a\":\"" + "x".repeat(NodeJson.MAX_BYTES) + "\"}") }.message)
        // Each é is two UTF-8 bytes, so MAX_BYTES / 2 + 1 of them exceed the limit by two bytes.
        // The limit counts encoded bytes, not characters.
        assertEquals("JSON exceeds 2 MiB", fail { json("{\"a\":\"" + "é".repeat(NodeJson.MAX_BYTES / 2 + 1) + "\"}") }.message)
        // A duplicate key is reported with its path from the root.
        assertEquals("Duplicate JSON key at \$.route.final", fail { json("""{"route":{"final":"a","final":"b"}}""") }.message)
        // A number literal with a thousand and more digits is refused.
        fail { json("{\"n\":1" + "0".repeat(1024) + "}") }
        assertEquals(ErrorKind.SYNTAX, fail { json("{} {}") }.kind)
        assertEquals(ErrorKind.SYNTAX, fail { json("{a:1}") }.kind)
        assertEquals(ErrorKind.STRUCTURE, fail { json("[]") }.kind)
        // BigDecimal equality includes scale, so this shows 1.50 is kept as written and not
        // normalized to 1.5.
        assertEquals(BigDecimal("1.50"), json("{\"n\":1.50}").get("n").asBigDecimal)
    }

    @Test
    fun referencesMustExistFitAndNotLoop() {
        fun refs(text: String) = fail { NodeJson.validateReferences(json(text)) }
        // An empty object has no outbounds at all and is reported as MISSING.
        assertEquals(ErrorKind.MISSING, refs("{}").kind)
        assertEquals("Duplicate outbound tag: a", refs("""{"outbounds":[{"type":"direct","tag":"a"},{"type":"block","tag":"a"}]}""").message)
        // References inside the rules of a nested rule are checked too.
        assertEquals("route.rules.outbound: unknown outbound x", refs("""{"outbounds":[{"type":"direct"}],"route":{"rules":[{"rules":[{"outbound":"x"}]}]}}""").message)
        // The detour from a to b and the selector b listing a form a loop.
        assertEquals("Outbound reference cycle", refs("""{"outbounds":[{"type":"direct","tag":"a","detour":"b"},{"type":"selector","tag":"b","outbounds":["a"]}]}""").message)
        assertEquals("s.default must belong to its outbounds", refs("""{"outbounds":[{"type":"direct","tag":"a"},{"type":"direct","tag":"b"},{"type":"selector","tag":"s","outbounds":["a"],"default":"b"}]}""").message)
        // A fractional port such as 443.5 is treated as missing. 443.0 is accepted further below.
        assertEquals(ErrorKind.MISSING, refs("""{"outbounds":[{"type":"vless","server":"h","server_port":443.5,"uuid":"u"}]}""").kind)
        assertEquals(ErrorKind.MISSING, refs("""{"outbounds":[{"type":"tuic","server":"h","server_port":443}]}""").kind)
        // Untagged entries are named by their index; 443.0 is a port; hysteria2 may give port ranges.
        NodeJson.validateReferences(json("""{"outbounds":[{"type":"vless","server":"h","server_port":443.0,"uuid":"u"},{"type":"hysteria2","server":"h","server_ports":["1:2"]},{"type":"selector","tag":"s","outbounds":["0","1"]}],"route":{"final":"s"}}"""))
    }

    @Test
    fun vpnModeNeedsOneSupportedProtectedTun() {
        // Left unclosed on purpose: each use appends more fields and the closing brace.
        val tun = """{"type":"tun","address":["172.19.0.1/30"]"""
        fun vpn(text: String, on: Boolean = true, allowed: Set<String> = emptySet()) = NodeJson.requireVpn(json(text), on, allowed)
        // With VPN mode on, a config without a tun inbound is MISSING. A tun with VPN off is
        // ENVIRONMENT, and neither at all passes.
        assertEquals(ErrorKind.MISSING, fail { vpn("{}") }.kind)
        assertEquals(ErrorKind.ENVIRONMENT, fail { vpn("""{"inbounds":[$tun}]}""", false) }.kind)
        vpn("{}", false)
        assertEquals(ErrorKind.UNSUPPORTED, fail { vpn("""{"inbounds":[$tun,"auto_redirect":true}]}""") }.kind)
        // auto_redirect set to false and an empty include_uid list are accepted.
        vpn("""{"inbounds":[$tun,"auto_redirect":false,"include_uid":[]}]}""")
        // Listing both included and excluded packages is a STRUCTURE error.
        assertEquals(ErrorKind.STRUCTURE, fail { vpn("""{"inbounds":[$tun,"include_package":["a"],"exclude_package":["b"]}]}""") }.kind)
        val routed = """{"inbounds":[$tun,"auto_route":true}],"outbounds":[{"type":"direct"}]"""
        // auto_route with outbounds needs interface detection in the route section. Without it the
        // result is ENVIRONMENT.
        assertEquals(ErrorKind.ENVIRONMENT, fail { vpn("$routed}") }.kind)
        vpn("""$routed,"route":{"auto_detect_interface":true}}""")
        // A default interface outranks auto detection, so it must be a known non-VPN one.
        assertEquals(ErrorKind.ENVIRONMENT, fail { vpn("""$routed,"route":{"auto_detect_interface":true,"default_interface":"tun9"}}""") }.kind)
        // A default interface passes only if it is in the allowed set given to requireVpn.
        vpn("""$routed,"route":{"default_interface":"wlan0"}}""", allowed = setOf("wlan0"))
    }

    @Test
    fun testTargetsAreProxiesOnly() {
        val config = json("""{"inbounds":[{"type":"mixed"}],"outbounds":[{"type":"socks","tag":"p","server":"h","server_port":1}],"route":{"rules":[{"outbound":"p"}]}}""")
        // The test copy drops all inbounds and all route rules. It sets final to the proxy and
        // turns on auto_detect_interface.
        val test = NodeJson.testConfig(config)
        assertEquals(0, test.getAsJsonArray("inbounds").size())
        val route = test.getAsJsonObject("route")
        assertEquals("p", route.get("final").asString)
        assertTrue(route.get("auto_detect_interface").asBoolean)
        assertEquals(0, route.getAsJsonArray("rules").size())
        // The source config still has its inbound, so testConfig works on a copy.
        assertEquals(1, config.getAsJsonArray("inbounds").size())
        config.getAsJsonObject("route").addProperty("auto_detect_interface", false)
        // An explicit false for auto_detect_interface is refused, not overridden.
        assertEquals(ErrorKind.ENVIRONMENT, fail { NodeJson.testConfig(config) }.kind)
        // A config with only a direct outbound has no proxy to test.
        assertEquals("JSON_TEST_TARGET", fail { NodeJson.testConfig(json("""{"outbounds":[{"type":"direct"}]}""")) }.message)

        val bean = SOCKSBean().apply { initializeDefaultValues(); serverAddress = "a"; serverPort = 1 }
        assertEquals("a" to 1, NodeJson.tcpTarget(bean))
        NodeJson.set(bean, NodeJson.OUTBOUND, """{"type":"socks","server":"b","server_port":8080.0}""")
        // With custom outbound JSON, the target comes from that JSON. A whole-number float port is
        // accepted, a string port is refused.
        assertEquals("b" to 8080, NodeJson.tcpTarget(bean))
        NodeJson.set(bean, NodeJson.OUTBOUND, """{"type":"socks","server":"b","server_port":"8080"}""")
        assertEquals("JSON_TEST_TARGET", fail { NodeJson.tcpTarget(bean) }.message)
    }

    @Test
    fun reloadComparesOnlyWatchedStates() {
        val state = NodeJson.State(1, "x", "")
        // An empty map returns false without calling the loader, and so does an id that is not in
        // the map.
        assertFalse(NodeJsonReload.changed(emptyMap()) { error("nothing to load") })
        assertFalse(NodeJsonReload.changed(mapOf(1L to state), 2L) { error("nothing to load") })
        // With an id given, the loader is asked only for that id. A change to profile 2 is
        // ignored.
        assertFalse(NodeJsonReload.changed(mapOf(1L to state, 2L to state), 1L) { ids ->
            assertEquals(listOf(1L), ids)
            mapOf(1L to state, 2L to state.copy(mode = 2))
        })
        // A watched profile that the loader no longer returns counts as changed.
        assertTrue(NodeJsonReload.changed(mapOf(1L to state)) { emptyMap() })
    }

    @Test
    fun connectionSecurityFollowsBeanAndChoice() {
        fun vless(security: String, key: String = "") = VMessBean().apply {
            initializeDefaultValues()
            isVLESS = true
            this.security = security
            realityPubKey = key
        }
        // security none wins over a Reality key. reality gives Reality even without a key, and tls
        // with a key is also Reality.
        assertEquals(Mode.NONE, ConnectionSecurity.mode(vless("none", "k")))
        assertEquals(Mode.REALITY, ConnectionSecurity.mode(vless("reality")))
        assertEquals(Mode.REALITY, ConnectionSecurity.mode(vless("tls", "k")))
        assertEquals(Mode.TLS, ConnectionSecurity.mode(vless("tls")))
        val bean = vless("reality", "k")
        // After selecting TLS, the bean reports TLS even though it was Reality with key k before.
        ConnectionSecurity.select(bean, Mode.TLS)
        assertEquals("tls", bean.security)
        assertEquals(Mode.TLS, ConnectionSecurity.mode(bean))
        ConnectionSecurity.select(bean, Mode.REALITY)
        assertEquals(Mode.REALITY, ConnectionSecurity.mode(bean))
        ConnectionSecurity.select(bean, Mode.NONE)
        assertEquals("none", bean.security)
        // AnyTLS cannot be switched to no security.
        assertThrows(IllegalArgumentException::class.java) {
            ConnectionSecurity.select(AnyTLSBean().apply { initializeDefaultValues() }, Mode.NONE)
        }

        val options = json("""{"tls":{"insecure":true,"ech":{"enabled":true}},"multiplex":{}}""")
        // With no security, the tls block is dropped and other options such as multiplex stay.
        val none = ConnectionSecurity.effectiveOptions(vless("none"), options)
        assertFalse(none.has("tls"))
        assertTrue(none.has("multiplex"))
        val tls = ConnectionSecurity.effectiveOptions(vless("tls"), options).getAsJsonObject("tls")
        // TLS keeps the user's tls fields and adds enabled true.
        assertEquals(json("""{"insecure":true,"ech":{"enabled":true},"enabled":true}"""), tls)
        val reality = ConnectionSecurity.effectiveOptions(vless("reality", "k"), options).getAsJsonObject("tls")
        // Reality replaces the user's tls fields with a reality block built from the bean plus
        // uTLS.
        assertEquals(json("""{"enabled":true,"reality":{"enabled":true,"public_key":"k","short_id":""},"utls":{"enabled":true}}"""), reality)
        // The input options are left unchanged by all three calls.
        assertEquals(json("""{"tls":{"insecure":true,"ech":{"enabled":true}},"multiplex":{}}"""), options)
    }

    @Test
    fun saveGuardOrdersSaveAndDiscard() {
        val guard = EditorSaveGuard()
        // begin succeeds once. A second begin while the first is open is refused.
        assertTrue(guard.begin())
        assertFalse(guard.begin())
        guard.beginCommit()
        assertTrue(guard.isCommitting)
        // A discard is refused while a commit is in progress.
        assertFalse(guard.discard())
        guard.complete()
        assertTrue(guard.begin())
        // Once a discard is accepted and completed, the guard stays discarded. Later begin calls
        // fail and beginCommit throws CancellationException.
        assertTrue(guard.discard())
        guard.complete()
        assertTrue(guard.isDiscarded)
        assertFalse(guard.begin())
        assertThrows(CancellationException::class.java) { guard.beginCommit() }
    }
}
