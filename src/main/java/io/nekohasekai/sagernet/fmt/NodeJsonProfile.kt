/*
 * Edits a proxy node's JSON override: preview produces the text an editor starts from, validate
 * checks candidate text statically and against the native core, and save writes it. Save is
 * optimistic: the caller passes the NodeJson.State it saw, and both the pre-check and the write
 * transaction re-read the row and abort with JSON_NODE_CHANGED if that state has moved on. Mode 0
 * clears the override, 1 replaces one outbound and 2 replaces the whole configuration. Failures
 * after the database write, in profile notification or service reload, do not undo it and only set
 * the runtime warning flag.
 */
package io.nekohasekai.sagernet.fmt

import android.os.Build
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.VpnTunPlan
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.app
import libcore.Libcore
import moe.landaro.nb4a.net.LocalResolverImpl
import moe.landaro.nb4a.utils.JavaUtil
import java.util.concurrent.Callable

object NodeJsonProfile {
    /**
     * runtimeWarning is true when the row was written but notifying the profile manager or
     * reloading the service threw.
     */
    data class Saved(val id: Long, val runtimeWarning: Boolean = false)
    /**
     * Either text holds one editable JSON document, or text is empty and choices lists every
     * outbound and endpoint for the user to pick from; pluginPorts are the local ports of external
     * plugin chains found while building.
     */
    data class Preview(
        val text: String,
        val pluginPorts: Set<Int> = emptySet(),
        val choices: List<String> = emptyList(),
    )

    /**
     * beforeWrite runs after validation and the subscription-copy checks but before any
     * transaction, so a throw from it aborts with nothing written.
     */
    suspend fun save(
        id: Long,
        expected: NodeJson.State,
        mode: Int,
        text: String,
        copy: Boolean = false,
        pluginPorts: Set<Int> = emptySet(),
        beforeWrite: () -> Unit = {},
    ): Saved {
        // Modes outside 0..2 throw IllegalArgumentException before the database is read.
        require(mode in 0..2)
        val before = SagerDatabase.proxyDao.getById(id) ?: error("JSON_NODE_REMOVED")
        check(NodeJson.state(before.requireBean()) == expected) { "JSON_NODE_CHANGED" }
        // Clearing the override with mode 0 skips validation and ignores text.
        if (mode != 0) validate(before, mode, text, pluginPorts)
        val proto = SagerDatabase.groupDao.getById(before.groupId)?.type == 1
        if (mode == 2 && proto) {
            // A full configuration for a subscription node is written to a copy in the first local group
            check(copy) { "JSON_SUBSCRIPTION_COPY" }
            // Without any type-0 group the save fails with JSON_LOCAL_GROUP_REQUIRED rather than
            // writing elsewhere.
            val groupId = SagerDatabase.groupDao.allGroups().firstOrNull { it.type == 0 }?.id ?: error("JSON_LOCAL_GROUP_REQUIRED")
            beforeWrite()
            val created = SagerDatabase.instance.runInTransaction(Callable {
                // The row is re-read inside the transaction so a change between the pre-check and
                // the write is still caught; the source node itself is left untouched.
                val current = SagerDatabase.proxyDao.getById(id) ?: error("JSON_NODE_REMOVED")
                check(NodeJson.state(current.requireBean()) == expected) { "JSON_NODE_CHANGED" }
                ProxyEntity(groupId = groupId).also {
                    it.putBean(current.requireBean().clone().also { bean -> NodeJson.set(bean, mode, text) })
                    // The copy goes to the end of the target group, or gets order 1 when nextOrder
                    // returns null.
                    it.userOrder = SagerDatabase.proxyDao.nextOrder(groupId) ?: 1L
                    // The generated row id is stored back so onAdd and the returned Saved refer to
                    // the new node.
                    it.id = SagerDatabase.proxyDao.addProxy(it)
                }
            })
            val runtime = try {
                ProfileManager.iterator { onAdd(created) }
                false
            } catch (e: Exception) {
                true
            }
            return Saved(created.id, runtime)
        }
        beforeWrite()
        SagerDatabase.instance.runInTransaction(Callable {
            val current = SagerDatabase.proxyDao.getById(id) ?: error("JSON_NODE_REMOVED")
            check(NodeJson.state(current.requireBean()) == expected) { "JSON_NODE_CHANGED" }
            val bean = current.requireBean().clone().also { next ->
                if (mode == 0) {
                    next.jsonMode = 0
                } else {
                    NodeJson.set(next, mode, text)
                }
            }
            current.putBean(bean)
            // Exactly one row must change, otherwise the check throws inside the transaction and
            // the write is not kept.
            check(SagerDatabase.proxyDao.updateProxy(current) == 1)
        })
        // postUpdate and reloadService are tried separately so a failure in the first still lets
        // the service reload.
        val runtimeWarning = try {
            ProfileManager.postUpdate(id)
            false
        } catch (e: Exception) {
            true
        }
        val reloaded = try {
            SagerNet.reloadService(id)
            false
        } catch (e: Exception) {
            true
        }
        return Saved(id, runtimeWarning || reloaded)
    }

    /**
     * Returns the text to show for mode 1 (one outbound) or 2 (full config); when nothing usable
     * is stored, it derives the text by building the node's normal configuration.
     */
    fun preview(entity: ProxyEntity, mode: Int): Preview {
        val bean = entity.requireBean()
        val stored = NodeJson.saved(bean, mode)
        // Bit 1 of jsonLegacyMask flags the outbound text and bit 2 the full config as legacy;
        // mode doubles as the bit, so mask 2 marks stored mode-2 text as legacy while mode-1 text
        // stays usable.
        val mask = bean.jsonLegacyMask ?: 0
        val legacy = (mask and mode) != 0
        // jsonMode -1 forces regeneration even when text is stored.
        if (stored.isNotBlank() && !legacy && bean.jsonMode != -1) return Preview(stored)
        // A node already running a full config previews its outbound by extracting it from that
        // config instead of building one.
        if (mode == 1 && bean.jsonMode == 2) {
            val config = NodeJson.parse(bean.customConfigJson)
            return try {
                Preview(NodeJson.text(NodeJson.previewOutbound(config)))
            } catch (error: NodeJson.Invalid) {
                // Only the JSON_TEST_TARGET case falls back to choices; any other error, or a
                // config with no outbounds or endpoints, propagates.
                if (error.message != "JSON_TEST_TARGET") throw error
                val choices = mutableListOf<String>()
                listOf("outbounds", "endpoints").forEach { key ->
                    choices += config.getAsJsonArray(key)?.map { NodeJson.text(it.asJsonObject) }.orEmpty()
                }
                if (choices.isEmpty()) throw error
                Preview("", choices = choices)
            }
        }
        // The build runs on a copy of the entity carrying a cloned bean, so the stored node is not
        // altered.
        val copy = entity.copy()
        val effective = bean.clone().also {
            // For legacy text the override is switched off and each custom field whose bit is
            // clear is emptied, e.g. mask 1 keeps customOutboundJson but clears customConfigJson.
            if (legacy) {
                it.jsonMode = -1
                if ((mask and 1) == 0) it.customOutboundJson = ""
                if ((mask and 2) == 0) it.customConfigJson = ""
            }
        }
        copy.putBean(effective)
        val build = buildConfig(copy, false, false, true)
        val config = NodeJson.parse(build.config)
        // For the full-config preview, tun inbounds are filled from the app's VPN settings, each
        // only when its key is absent so explicit values are kept.
        if (mode == 2) {
            config.getAsJsonArray("inbounds")?.forEach { element ->
                val inbound = element.asJsonObject
                if (NodeJson.string(inbound, "type") != "tun") return@forEach
                if (!inbound.has("auto_route")) inbound.addProperty("auto_route", true)
                // Routes are built as: private ranges when any tun address is IPv4, 2000::/3 when
                // any is IPv6, the fake DNS ranges when enabled, then a host route per tun address
                // and per DNS server.
                if (!inbound.has("route_address") && DataStore.bypassLan) {
                    val inputs = NodeJson.strings(inbound, "address")
                    val remote = ArrayList<String>()
                    if (inputs.any { ':' !in it }) {
                        remote += app.resources.getStringArray(R.array.bypass_private_route).asList()
                    }
                    if (inputs.any { ':' in it }) {
                        remote += "2000::/3"
                    }
                    if (DataStore.enableFakeDns) {
                        remote += "198.18.0.0/15"
                        if (inputs.any { ':' in it }) {
                            remote += "fc00::/18"
                        }
                    }
                    for (input in inputs) {
                        val address = input.substringBefore('/')
                        val suffix = if (':' in input) "/128" else "/32"
                        remote += "$address$suffix"
                    }
                    // The plan gets the tun addresses split by family before its DNS server list
                    // is read.
                    val plan = VpnTunPlan()
                    plan.ipv4 = inputs.filter { ':' !in it }
                    plan.ipv6 = inputs.filter { ':' in it }
                    plan.dnsServers().forEach { host ->
                        val suffix = if (':' in host) "/128" else "/32"
                        remote += "$host$suffix"
                    }
                    inbound.add("route_address", JavaUtil.gson.toJsonTree(remote))
                }
                // Bypass mode writes exclude_package and otherwise include_package, from the
                // non-blank lines of the app list with duplicates merged; the app's own package is
                // removed from an exclusion and added to an inclusion.
                if (DataStore.proxyApps &&
                    !inbound.has("include_package") && !inbound.has("exclude_package")
                ) {
                    val field = if (DataStore.bypass) "exclude_package" else "include_package"
                    inbound.add(
                        field,
                        JavaUtil.gson.toJsonTree(
                            DataStore.individual.lines().filter { it.isNotBlank() }
                                .toMutableSet().also {
                                    if (DataStore.bypass) it -= app.packageName
                                    else it += app.packageName
                                },
                        ),
                    )
                }
                if (DataStore.appendHttpProxy && !inbound.has("platform")) {
                    inbound.add(
                        "platform",
                        NodeJson.parse("{\"http_proxy\":{\"enabled\":true,\"server\":\"127.0.0.1\",\"server_port\":${DataStore.mixedPort}}}"),
                    )
                }
            }
            // These ports are what save later passes to validate, which rejects outbounds dialing
            // them on 127.0.0.1.
            val ports = build.externalIndex.flatMap { it.chain.keys }.toSet()
            return Preview(NodeJson.text(config), ports)
        }
        // The outbound is found by the tag the build gave this entity id, searched across
        // outbounds and endpoints; a missing tag or zero or several matches fail as REFERENCE
        // errors.
        val tag = build.profileTagMap[entity.id] ?: throw NodeJson.Invalid(NodeJson.ErrorKind.REFERENCE, "Cannot identify this profile's outbound")
        val candidate = listOf("outbounds", "endpoints")
            .flatMap { key -> config.getAsJsonArray(key)?.toList().orEmpty() }
            .filter { it.asJsonObject.get("tag")?.asString == tag }
        val outbound = candidate.singleOrNull() ?: throw NodeJson.Invalid(NodeJson.ErrorKind.REFERENCE, "Cannot identify this profile's outbound")
        // Ports are attached only when some external chain is non-empty; otherwise the empty
        // default stays.
        return if (build.externalIndex.any { it.chain.isNotEmpty() }) {
            Preview(NodeJson.text(outbound.asJsonObject), build.externalIndex.flatMap { it.chain.keys }.toSet())
        } else Preview(NodeJson.text(outbound.asJsonObject))
    }

    /**
     * Throws NodeJson.Invalid, or whatever the called checks throw, when text would not make a
     * usable node; nothing is written.
     */
    fun validate(entity: ProxyEntity, mode: Int, text: String, pluginPorts: Set<Int> = emptySet()) {
        val candidate = entity.requireBean().clone().also { NodeJson.set(it, mode, text) }
        NodeJson.checkStorage(candidate)
        // For mode 1 the outbound, tagged proxy, is wrapped as the only entry of outbounds, or of
        // endpoints for wireguard, so the same plugin and core checks apply.
        val config = if (mode == 2) NodeJson.parse(text) else JsonObject().also { root ->
            val outbound = NodeJson.outbound(text, "proxy")
            val array = if (NodeJson.string(outbound, "type") == "wireguard") "endpoints" else "outbounds"
            root.add(array, JsonArray().also { it.add(outbound) })
        }
        if (mode == 2) NodeJson.validateReferences(config)
        if (mode == 2) requireAndroidJsonVpn(config, DataStore.serviceMode == "vpn")
        // A full-config takeover of a stored local node is refused while anything points at it: a
        // group's front or landing proxy, a routing rule's outbound, or a chain member; each later
        // scan is skipped once one hits, and subscription nodes are exempt because save copies
        // them.
        if (mode == 2 && entity.id != 0L) {
            val proto = SagerDatabase.groupDao.getById(entity.groupId)?.type == 1
            if (!proto) {
                val groups = SagerDatabase.groupDao.allGroups()
                val frontBusy = groups.any { it.frontProxy == entity.id || it.landingProxy == entity.id }
                val ruleBusy = !frontBusy && SagerDatabase.rulesDao.allRules().any { it.outbound == entity.id }
                val chainBusy = !frontBusy && !ruleBusy && groups.any { group ->
                    SagerDatabase.proxyDao.getByGroup(group.id).any { proxy -> proxy.chainBean?.proxies?.contains(entity.id) == true }
                }
                if (frontBusy || ruleBusy || chainBusy) {
                    throw NodeJson.Invalid(
                        NodeJson.ErrorKind.REFERENCE,
                        "This node is referenced by a chain, group or routing rule. Copy it to an independent local node before full configuration takeover",
                    )
                }
            }
        }
        // Below SDK 29 any inbound whose platform.http_proxy.enabled is true is rejected.
        if (mode == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            config.getAsJsonArray("inbounds")?.forEach { item ->
                val platform = item.asJsonObject.getAsJsonObject("platform") ?: return@forEach
                val http = platform.getAsJsonObject("http_proxy") ?: return@forEach
                if (http.get("enabled")?.asBoolean == true) {
                    throw NodeJson.Invalid(NodeJson.ErrorKind.ENVIRONMENT, "Android 10 or newer is required for the VPN HTTP proxy")
                }
            }
        }
        if (pluginPorts.isNotEmpty()) {
            config.getAsJsonArray("outbounds")?.forEach { item ->
                val outbound = item.asJsonObject
                if (outbound.get("server")?.asString == "127.0.0.1" && outbound.get("server_port")?.asInt in pluginPorts) {
                    throw NodeJson.Invalid(NodeJson.ErrorKind.ENVIRONMENT, "JSON_PLUGIN_PREVIEW")
                }
            }
        }
        val effective = entity.copy()
        entity.requireBean().clone().also { NodeJson.set(it, mode, text) }.let(effective::putBean)
        // A full config is checked as written; an outbound override is checked inside the
        // configuration buildConfig produces from the candidate bean.
        val final = if (mode == 2) config else NodeJson.parse(buildConfig(effective, false, false, true).config)
        NodeJson.validateReferences(final)
        validateCore(final)
    }

    /**
     * Checks a configuration with the native core in two steps, export then instantiation, and
     * turns any exception into NodeJson.Invalid.
     */
    fun validateCore(item: JsonObject) {
        // Both steps work on deep copies, so item itself is never changed.
        val exportable = item.deepCopy().also { it.remove("_neko_sniff_override_rules") }
        try {
            Libcore.exportPortableConfig(exportable.toString())
            // For instantiation logging is disabled and inbounds, experimental and services are
            // removed, so no inbound is configured; the instance is closed right away.
            val check = item.deepCopy().also {
                val log = JsonObject()
                log.addProperty("disabled", true)
                it.add("log", log)
                it.add("inbounds", JsonArray())
                it.remove("experimental")
                it.remove("services")
            }
            Libcore.newSingBoxInstance(check.toString(), LocalResolverImpl).close()
        } catch (error: Exception) {
            // Map the native error text to an error kind and, where possible, the offending field
            val text = error.message.orEmpty()
            // Patterns are tried in order and the first match wins: a message with both permission
            // and missing maps to ENVIRONMENT, and not found beats missing.
            val kind = when {
                listOf("permission", "no such file", "asset", "network is", "unavailable").any { text.contains(it, true) } ->
                    NodeJson.ErrorKind.ENVIRONMENT
                text.contains("unknown field", true) || text.contains("unknown type", true) ->
                    NodeJson.ErrorKind.UNSUPPORTED
                text.contains("not found", true) || text.contains("circular", true) ->
                    NodeJson.ErrorKind.REFERENCE
                text.contains("missing", true) || text.contains("required", true) ->
                    NodeJson.ErrorKind.MISSING
                else -> NodeJson.ErrorKind.CORE
            }
            // The name after unknown field, missing or decode becomes the error message, e.g.
            // unknown field "foo_bar" gives UNSUPPORTED with message foo_bar; without a match a
            // generic message is used.
            val path = Regex("""(?:unknown field|missing|decode) ["']?([a-z_][a-z_0-9.\[\]]*)""")
                .find(text)?.groupValues?.get(1)
            throw NodeJson.Invalid(kind, path ?: "Native configuration check rejected this configuration")
        }
    }
}
