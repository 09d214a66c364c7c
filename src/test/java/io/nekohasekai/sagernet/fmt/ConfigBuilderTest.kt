/*
 * Builds complete configs from stored profiles with buildConfig and inspects the JSON it produces.
 * The profile helper applies default values and stores the bean in the default group. The outbound
 * helper parses result.config and uses profileTagMap to find the one outbound or endpoint tagged
 * for that profile id. The tests cover a VMess profile with TLS and its DNS server chain, custom
 * outbound JSON taking over the built outbound, and TUIC v4 routed through a loopback plugin
 * mapping. A final test checks that validateCore rejects an unknown outbound type.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import java.io.IOException
import moe.landaro.nb4a.net.requireTestPluginMappings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {

    private fun profile(bean: AbstractBean): ProxyEntity {
        // Fills any field the caller left unset before the bean is persisted.
        bean.initializeDefaultValues()
        return ProfileManager.createProfile(ProfileManager.ensureDefaultGroup().id, bean)
    }

    private fun vmess() = VMessBean().apply {
        serverAddress = "vmess.example"
        serverPort = 443
        uuid = "b831381d-6324-4d53-ad4f-8cda48b30811"
        isVLESS = false
        security = "tls"
        sni = "front.example"
    }

    /**
     * A missing array yields an empty list, so configs without endpoints can still be searched.
     */
    private fun JsonObject.objects(key: String) = getAsJsonArray(key)?.map { it.asJsonObject }.orEmpty()

    private fun outbound(result: ConfigBuildResult, id: Long): JsonObject {
        val config = JsonParser.parseString(result.config).asJsonObject
        val tag = result.profileTagMap.getValue(id)
        // Searches outbounds and endpoints together. single() fails if the profile's tag appears
        // in neither or appears twice.
        return (config.objects("outbounds") + config.objects("endpoints")).single { it["tag"].asString == tag }
    }

    @Test
    fun vmessWithTlsGetsItsTaggedOutboundAndChainedDns() {
        DataStore.directDns = "tls://direct.example"
        DataStore.remoteDns = "https://remote.example/dns-query"
        // The test later expects this rule to produce the config's only DNS rule, served by
        // dns-direct.
        SagerDatabase.rulesDao.createRule(RuleEntity(domains = "lan.example", outbound = -1L))
        val entity = profile(vmess())
        val result = buildConfig(entity)

        val outbound = outbound(result, entity.id)
        assertEquals("vmess", outbound["type"].asString)
        assertEquals("vmess.example", outbound["server"].asString)
        assertEquals("front.example", outbound.getAsJsonObject("tls")["server_name"].asString)
        assertEquals("dns-direct", outbound.getAsJsonObject("domain_resolver")["server"].asString)

        val dns = JsonParser.parseString(result.config).asJsonObject.getAsJsonObject("dns")
        val servers = dns.objects("servers").associateBy { it["tag"].asString }
        // The assertions trace the resolver chain: dns-local is the local resolver, dns-direct
        // resolves its own host through dns-local, dns-remote resolves through dns-direct and
        // sends its queries through the profile's own outbound.
        assertEquals("local", servers.getValue("dns-local")["type"].asString)
        assertEquals("dns-local", servers.getValue("dns-direct")["domain_resolver"].asString)
        assertEquals("dns-direct", servers.getValue("dns-remote")["domain_resolver"].asString)
        assertEquals(result.profileTagMap[entity.id], servers.getValue("dns-remote")["detour"].asString)
        assertEquals("dns-direct", dns.objects("rules").single()["server"].asString)
        // No text containing _neko_ may remain anywhere in the built config.
        assertFalse(result.config.contains("_neko_"))
        // With LAN bypassed, DNS to the VPN's own server is still routed into the tun.
        val tun = JsonParser.parseString(result.config).asJsonObject.objects("inbounds").single { it["type"].asString == "tun" }
        assertTrue(tun.getAsJsonArray("route_address").map { it.asString }.containsAll(listOf("172.19.0.1/32", "172.19.0.2/32")))
        // The final config must also pass core validation without throwing.
        NodeJsonProfile.validateCore(JsonParser.parseString(result.config).asJsonObject)
    }

    @Test
    fun outboundJsonModeReplacesTheBuiltOutbound() {
        val bean = vmess()
        // OUTBOUND mode stores custom JSON on the bean. The built outbound must take its type and
        // server from that JSON, not from the VMess fields.
        NodeJson.set(bean, NodeJson.OUTBOUND, """{"type":"socks","server":"custom.example","server_port":1080}""")
        val entity = profile(bean)
        val outbound = outbound(buildConfig(entity), entity.id)
        assertEquals("socks", outbound["type"].asString)
        assertEquals("custom.example", outbound["server"].asString)
    }

    @Test
    fun tuicV4RunsThroughALoopbackPluginMapping() {
        val entity = profile(TuicBean().apply {
            protocolVersion = 4
            serverAddress = "tuic.example"
            serverPort = 8443
            token = "secret"
        })
        val result = buildConfig(entity)
        // Exactly one external plugin is expected. Its chain has a single key, the loopback port
        // the profile's outbound connects to.
        val pluginPort = result.externalIndex.single().chain.keys.single()
        val outbound = outbound(result, entity.id)
        assertEquals("socks", outbound["type"].asString)
        assertEquals("127.0.0.1", outbound["server"].asString)
        assertEquals(pluginPort, outbound["server_port"].asInt)

        // The mapping inbound is found by its override_address, which carries the real server. Its
        // listen_port is a separate loopback port.
        val mapping = JsonParser.parseString(result.config).asJsonObject.objects("inbounds")
            .single { it["override_address"]?.asString == "tuic.example" }
        assertEquals(8443, mapping["override_port"].asInt)
        // Accepts the mapping inbound's own port but throws IOException for the plugin port, so
        // the two ports must differ.
        requireTestPluginMappings(result.config, listOf("127.0.0.1" to mapping["listen_port"].asInt))
        assertThrows(IOException::class.java) {
            requireTestPluginMappings(result.config, listOf("127.0.0.1" to pluginPort))
        }
    }

    @Test
    fun coreRejectionOfAnUnknownTypeIsUnsupported() {
        val config = JsonParser.parseString("""{"outbounds":[{"type":"carrier-pigeon","tag":"proxy"}]}""").asJsonObject
        val error = assertThrows(NodeJson.Invalid::class.java) { NodeJsonProfile.validateCore(config) }
        assertEquals(NodeJson.ErrorKind.UNSUPPORTED, error.kind)
    }
}
