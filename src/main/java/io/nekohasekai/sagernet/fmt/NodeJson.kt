/*
 * Parses, validates and rewrites the user-supplied proxy configuration JSON that a node
 * (AbstractBean) can carry, either as a single outbound or as a full configuration. Text enters
 * through parse, which enforces size, nesting, duplicate-key and number limits. The result then
 * goes to the structural checks (validateReferences, requireVpn, requireLegacyVpnProtection) or to
 * the helpers that derive a test target and test config. Mode constants and the legacy mask live
 * on the bean and are read through state, enabled and the legacy accessors, and written through
 * set and copyState. Every rejection is an Invalid carrying an ErrorKind, so callers can tell
 * syntax errors from structural, reference and environment errors.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.math.BigDecimal
import java.util.regex.Pattern

object NodeJson {
    /**
     * MAX_BYTES limits one JSON text in parse, both as a character count and as a UTF-8 byte
     * count. MAX_PROFILE_BYTES limits the whole serialized bean in checkStorage.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    const val MAX_PROFILE_BYTES = 1024 * 1024

    /**
     * Values stored in jsonMode. OUTBOUND and FULL are also used as bits of jsonLegacyMask, where
     * set clears bit 1 or bit 2 respectively.
     */
    const val LEGACY = -1
    const val NONE = 0
    const val OUTBOUND = 1
    const val FULL = 2

    /**
     * Created on first use. HTML escaping is off, so characters such as < and = appear literally
     * in the text returned by text().
     */
    private val prettyGson: Gson by lazy {
        GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    }

    /**
     * Invalid extends IllegalArgumentException, so code that only catches that type still sees
     * these failures, while callers that know the class can branch on kind.
     */
    enum class ErrorKind { SYNTAX, STRUCTURE, UNSUPPORTED, MISSING, REFERENCE, ENVIRONMENT, CORE }
    class Invalid(val kind: ErrorKind, message: String) : IllegalArgumentException(message)

    /**
     * Snapshot of a bean's JSON settings in which null fields have already become empty strings or
     * 0.
     */
    data class State(
        val mode: Int,
        val outbound: String,
        val full: String,
        val legacyMask: Int = 0,
    )

    /**
     * A null mode counts as NONE. Any stored number outside the four known modes is rejected
     * rather than treated as disabled.
     */
    fun state(bean: AbstractBean): State {
        val mode = bean.jsonMode ?: NONE
        if (mode !in intArrayOf(LEGACY, NONE, OUTBOUND, FULL)) {
            throw Invalid(ErrorKind.UNSUPPORTED, "Unknown JSON mode")
        }
        return State(
            mode,
            bean.customOutboundJson ?: "",
            bean.customConfigJson ?: "",
            bean.jsonLegacyMask ?: 0,
        )
    }

    /**
     * Copies the four raw fields, nulls included, without validating them.
     */
    fun copyState(source: AbstractBean, destination: AbstractBean) {
        destination.customOutboundJson = source.customOutboundJson
        destination.customConfigJson = source.customConfigJson
        destination.jsonMode = source.jsonMode
        destination.jsonLegacyMask = source.jsonLegacyMask
    }

    /**
     * Measures the bean after serialization, so both stored JSON documents and all other fields
     * count toward the 1 MiB limit.
     */
    fun checkStorage(bean: AbstractBean) {
        if (KryoConverters.serialize(bean).size > MAX_PROFILE_BYTES) {
            throw Invalid(ErrorKind.STRUCTURE, "The complete saved node, including both JSON documents, must fit within 1 MiB")
        }
    }

    /**
     * Every mode other than OUTBOUND reads the full-config document, including NONE and LEGACY.
     */
    fun saved(bean: AbstractBean, mode: Int): String =
        if (mode == OUTBOUND) bean.customOutboundJson ?: "" else bean.customConfigJson ?: ""

    /**
     * OUTBOUND and FULL are always enabled. LEGACY is enabled only when at least one of the two
     * documents is non-blank.
     */
    fun enabled(bean: AbstractBean): Boolean =
        state(bean).let {
            it.mode in OUTBOUND..FULL ||
                it.mode == LEGACY && (it.outbound.isNotBlank() || it.full.isNotBlank())
        }

    /**
     * Clears only the mask bit of the mode being written. For example, mask 3 followed by
     * set(bean, FULL, json) gives 3 and -3 = 1, so the outbound bit stays set.
     */
    fun set(bean: AbstractBean, mode: Int, json: String) {
        require(mode == OUTBOUND || mode == FULL)
        if (mode == OUTBOUND) bean.customOutboundJson = json else bean.customConfigJson = json
        bean.jsonMode = mode
        bean.jsonLegacyMask = (bean.jsonLegacyMask ?: 0) and mode.inv()
    }

    /**
     * The character-length test comes first as a cheap early exit. The UTF-8 count can only be
     * equal or larger, because every char encodes to at least one byte.
     */
    fun parse(json: String): JsonObject {
        if (json.length > MAX_BYTES || json.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            throw Invalid(ErrorKind.STRUCTURE, "JSON exceeds 2 MiB")
        }
        // Reject deep nesting before handing the text to the reader.
        var depth = 0
        var inString = false
        var escaped = false
        // Characters inside string literals are skipped, and the escaped flag keeps \" from ending
        // a string. So {"a":"[[["} reaches depth 1, not 4. Closing brackets only lower the
        // counter.
        for (c in json) {
            if (inString) {
                if (escaped) escaped = false
                else if (c == '\\') escaped = true
                else if (c == '"') inString = false
                continue
            }
            when (c) {
                '"' -> inString = true
                '{', '[' -> {
                    depth += 1
                    // The 65th unclosed { or [ fails here, before any parsing work is done.
                    if (depth > 64) throw Invalid(ErrorKind.STRUCTURE, "JSON exceeds 64 levels")
                }
                '}', ']' -> depth--
            }
        }

        // Builds the tree by hand instead of using Gson's default adapter, so that duplicate keys
        // can be rejected (JsonObject.add would silently replace the earlier value). Numbers keep
        // their exact literal as BigDecimal instead of being converted to double.
        fun value(reader: JsonReader): JsonElement = when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val result = JsonObject()
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName()
                    // The check runs after nextName, so reader.path already names the repeated
                    // key, for example $.route.final.
                    if (result.has(key)) throw Invalid(ErrorKind.STRUCTURE, "Duplicate JSON key at ${reader.path}")
                    result.add(key, value(reader))
                }
                reader.endObject()
                result
            }
            JsonToken.BEGIN_ARRAY -> {
                val result = JsonArray()
                reader.beginArray()
                while (reader.hasNext()) result.add(value(reader))
                reader.endArray()
                result
            }
            JsonToken.STRING -> JsonPrimitive(reader.nextString())
            JsonToken.NUMBER -> {
                val raw = reader.nextString()
                // Long numeric literals are refused before BigDecimal tries to parse them.
                if (raw.length > 1024) throw Invalid(ErrorKind.STRUCTURE, "Numeric literal is too long")
                JsonPrimitive(BigDecimal(raw))
            }
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> {
                reader.nextNull()
                JsonNull.INSTANCE
            }
            else -> throw Invalid(ErrorKind.SYNTAX, "Expected JSON value at ${reader.path}")
        }

        // Strict mode rejects comments, unquoted names and other lenient syntax. The END_DOCUMENT
        // check rejects trailing content, so {} {} is not accepted as a single value.
        val element = try {
            JsonReader(StringReader(json)).use { reader ->
                reader.isLenient = false
                value(reader).also {
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw Invalid(ErrorKind.SYNTAX, "Expected one JSON value at ${reader.path}")
                    }
                }
            }
        } catch (error: Invalid) {
            throw error
        } catch (error: Exception) {
            // Keeps only the line/column/path fragment of the reader's exception message. When no
            // such fragment is found, the message ends with an empty suffix.
            val position = Pattern.compile("line \\d+ column \\d+ path [^\\s]+").matcher(error.message ?: "")
                .let { if (it.find()) it.group() else null }
            throw Invalid(ErrorKind.SYNTAX, "Malformed JSON ${position ?: ""}")
        }
        // Arrays and primitives are valid JSON but are rejected here, because every caller needs
        // an object root.
        return element as? JsonObject ?: throw Invalid(ErrorKind.STRUCTURE, "\$: expected JSON object")
    }

    /**
     * An absent key gives an empty list. A present key must be an array of objects, each with a
     * non-blank string type. A non-string type fails inside string() with a STRUCTURE error.
     */
    private fun referenceObjects(root: JsonObject, name: String): List<JsonObject> {
        val array = root.get(name) ?: return emptyList()
        if (array !is JsonArray) throw Invalid(ErrorKind.STRUCTURE, "$name: expected array")
        return array.mapIndexed { index, value ->
            if (value !is JsonObject) throw Invalid(ErrorKind.STRUCTURE, "$name[$index]: expected object")
            string(value, "type")?.takeIf { it.isNotBlank() }
                ?: throw Invalid(ErrorKind.MISSING, "$name[$index].type is required")
            value
        }
    }

    /**
     * Depth-first walk. done holds nodes whose subgraphs were fully checked, so they are skipped.
     * visiting holds the current path, so reaching a node already on it, as in a to b to a, is a
     * cycle.
     */
    private fun visitReference(
        done: MutableSet<String>,
        visiting: MutableSet<String>,
        edges: Map<String, List<String>>,
        node: String,
    ) {
        if (node in done) return
        if (!visiting.add(node)) {
            throw Invalid(ErrorKind.REFERENCE, "Outbound reference cycle")
        }
        // Caps the length of the current path, which also bounds the recursion depth.
        if (visiting.size > 256) {
            throw Invalid(ErrorKind.REFERENCE, "Outbound reference chain is too deep")
        }
        for (next in edges[node].orEmpty()) visitReference(done, visiting, edges, next)
        visiting.remove(node)
        done.add(node)
    }

    fun validateReferences(root: JsonObject) {
        // Outbounds and endpoints share one tag namespace. An untagged entry is named by its index
        // in the combined list, so with two outbounds the first endpoint becomes "2".
        val outbounds = referenceObjects(root, "outbounds") + referenceObjects(root, "endpoints")
        if (outbounds.isEmpty()) {
            throw Invalid(ErrorKind.MISSING, "outbounds/endpoints: at least one outbound is required")
        }
        // Inbounds are only checked for shape. Their tags never join the outbound namespace.
        referenceObjects(root, "inbounds")
        val tags = linkedSetOf<String>()
        outbounds.forEachIndexed { index, value ->
            val effectiveTag = string(value, "tag") ?: index.toString()
            if (!tags.add(effectiveTag)) {
                throw Invalid(ErrorKind.REFERENCE, "Duplicate outbound tag: $effectiveTag")
            }
            val type = string(value, "type").orEmpty()
            // Only these protocol types must name a server and a port. Other types, such as direct
            // or selector, skip this block.
            if (type in setOf("vless", "vmess", "trojan", "shadowsocks", "anytls", "hysteria", "hysteria2", "tuic", "http", "socks", "ssh")) {
                if (string(value, "server").isNullOrBlank()) {
                    throw Invalid(ErrorKind.MISSING, "outbounds[$index].server is required")
                }
                // Accepts only numeric literals with an integer value from 1 to 65535. 443.0
                // passes because stripTrailingZeros gives scale 0. 443.5 and the string "443"
                // fail.
                fun portIsValid(element: JsonElement?): Boolean {
                    val primitive = element as? JsonPrimitive ?: return false
                    if (!primitive.isNumber) return false
                    val number = primitive.asBigDecimal
                    return number.stripTrailingZeros().scale() <= 0 &&
                        number >= BigDecimal.ONE &&
                        number <= BigDecimal.valueOf(65535)
                }
                // Hysteria outbounds may use a port range list instead of a single port.
                if ((type !in setOf("hysteria", "hysteria2") || !value.has("server_ports")) &&
                    !portIsValid(value.get("server_port"))
                ) {
                    // For hysteria and hysteria2, the mere presence of server_ports skips the
                    // server_port check. The contents of server_ports are not examined here.
                    throw Invalid(ErrorKind.MISSING, "outbounds[$index].server_port: expected integer 1..65535")
                }
            }
            // A uuid is required for these three types only. Other types may omit it.
            val requiresUuid = type in setOf("vless", "vmess", "tuic")
            if (requiresUuid && string(value, "uuid").isNullOrBlank()) {
                throw Invalid(ErrorKind.MISSING, "outbounds[$index].uuid is required")
            }
        }

        // A null or blank name is treated as "no reference" and accepted. Only a non-blank name
        // that is missing from tags fails.
        fun checkReference(name: String?, path: String) {
            if (!name.isNullOrBlank() && name !in tags) {
                throw Invalid(ErrorKind.REFERENCE, "$path: unknown outbound $name")
            }
        }

        // Nested logical rules carry their own rules array, so visitRules recurses and checks
        // every outbound field at any depth.
        root.get("route")?.let { route ->
            if (route !is JsonObject) throw Invalid(ErrorKind.STRUCTURE, "route: expected object")
            checkReference(string(route, "final"), "route.final")
            fun visitRules(value: JsonElement?) {
                if (value == null) return
                if (value !is JsonArray) throw Invalid(ErrorKind.STRUCTURE, "route.rules: expected array")
                for (rule in value) {
                    if (rule !is JsonObject) throw Invalid(ErrorKind.STRUCTURE, "route.rules: expected object")
                    checkReference(string(rule, "outbound"), "route.rules.outbound")
                    visitRules(rule.get("rules"))
                }
            }
            visitRules(route.get("rules"))
        }
        // Graph edges run from an outbound to each outbound it depends on, through detour or
        // through selector/urltest candidates. The graph is used only for cycle detection.
        val edges = mutableMapOf<String, MutableList<String>>()
        outbounds.forEachIndexed { index, value ->
            val effectiveTag = string(value, "tag") ?: index.toString()
            val detour = string(value, "detour")
            checkReference(detour, "${effectiveTag}.detour")
            // Reference existence was checked just above, so every edge target is a known tag.
            if (detour != null) edges.getOrPut(effectiveTag) { mutableListOf() }.add(detour)
            // Group types must list at least one candidate, and every candidate must be a string
            // naming a known outbound.
            if (string(value, "type") in setOf("selector", "urltest")) {
                val candidates = value.get("outbounds")
                if (candidates !is JsonArray || candidates.isEmpty) {
                    throw Invalid(ErrorKind.MISSING, "$effectiveTag.outbounds is required")
                }
                candidates.forEach { candidate ->
                    if (candidate !is JsonPrimitive || !candidate.isString) {
                        throw Invalid(ErrorKind.STRUCTURE, "$effectiveTag.outbounds: expected strings")
                    }
                    val name = candidate.asString
                    checkReference(name, "$effectiveTag.outbounds")
                    edges.getOrPut(effectiveTag) { mutableListOf() }.add(name)
                }
                checkReference(string(value, "default"), "$effectiveTag.default")
                // checkReference has already confirmed that the default exists. This check further
                // requires it to be one of the group's own candidates.
                string(value, "default")?.let { defaultName ->
                    if (candidates.none { it.asString == defaultName }) {
                        throw Invalid(ErrorKind.REFERENCE, "$effectiveTag.default must belong to its outbounds")
                    }
                }
            }
        }
        // done is shared across all start nodes, so each subgraph is walked only once. visiting is
        // fresh per start node because it only describes the current path.
        val done = mutableSetOf<String>()
        for (node in edges.keys) visitReference(done, mutableSetOf(), edges, node)
    }

    /**
     * Accepts a single outbound object only. Any top-level inbounds, outbounds or route marks a
     * full configuration and is refused. An existing tag is overwritten with the caller's tag.
     */
    fun outbound(json: String, tag: String): JsonObject {
        val value = parse(json)
        if (value.has("inbounds") || value.has("outbounds") || value.has("route")) {
            throw Invalid(ErrorKind.STRUCTURE, "Expected one outbound, not a full configuration")
        }
        if (string(value, "type").isNullOrBlank()) {
            throw Invalid(ErrorKind.MISSING, "outbound.type is required")
        }
        value.addProperty("tag", tag)
        return value
    }

    /**
     * With a non-blank route.final, exactly one entry must carry that tag. Without one, the
     * combined list must hold exactly one entry. Zero or several matches both throw.
     */
    fun previewOutbound(root: JsonObject): JsonObject {
        val final = string(root.getAsJsonObject("route") ?: JsonObject(), "final")
        val outbounds = listOf("outbounds", "endpoints").flatMap { name ->
            root.getAsJsonArray(name)?.map { it.asJsonObject }.orEmpty()
        }
        return (if (!final.isNullOrBlank()) outbounds.singleOrNull { string(it, "tag") == final }
        else outbounds.singleOrNull())
            ?: throw Invalid(ErrorKind.REFERENCE, "JSON_TEST_TARGET")
    }

    /**
     * Non-proxy types are refused as test targets, even when they are the selected outbound.
     */
    fun fullTestOutbound(root: JsonObject): JsonObject {
        val target = previewOutbound(root)
        if (string(target, "type") in setOf("selector", "urltest", "direct", "block", "dns")) {
            throw Invalid(ErrorKind.REFERENCE, "JSON_TEST_TARGET")
        }
        return target
    }

    /**
     * The early return in the else branch leaves the function directly and skips the port
     * validation in let. Only OUTBOUND and FULL take their host and port from JSON. The port rule
     * matches portIsValid, so 8080.0 becomes 8080.
     */
    fun tcpTarget(bean: AbstractBean): Pair<String, Int> = when (bean.jsonMode) {
        OUTBOUND -> parse(bean.customOutboundJson)
        FULL -> fullTestOutbound(parse(bean.customConfigJson))
        else -> return bean.serverAddress to bean.serverPort
    }.let { target ->
        val host = string(target, "server")
        val element = target.get("server_port")
        val port = (element as? JsonPrimitive)?.takeIf { it.isNumber }?.asBigDecimal
        if (host.isNullOrBlank() || port == null ||
            port.stripTrailingZeros().scale() > 0 ||
            port < BigDecimal.ONE || port > BigDecimal.valueOf(65535)
        ) throw Invalid(ErrorKind.REFERENCE, "JSON_TEST_TARGET")
        host to port.toInt()
    }

    /**
     * Works on a deep copy, so the caller's tree is not modified. Inbounds, experimental,
     * services, logging and all routing rules are stripped, and route.final points at the target.
     * An explicit auto_detect_interface of false is refused rather than overridden. An absent one
     * is set to true.
     */
    fun testConfig(root: JsonObject): JsonObject {
        val result = root.deepCopy()
        val target = fullTestOutbound(result)
        result.add("inbounds", JsonArray())
        result.remove("experimental")
        result.remove("services")
        result.add("log", JsonObject().apply { addProperty("disabled", true) })
        val route = result.getAsJsonObject("route") ?: JsonObject().also { result.add("route", it) }
        val autoDetect = route.get("auto_detect_interface")
        if (autoDetect != null && !autoDetect.asBoolean) {
            throw Invalid(ErrorKind.ENVIRONMENT, "URL Test requires route.auto_detect_interface=true for safe network binding")
        }
        route.addProperty("auto_detect_interface", true)
        // An untagged target is named "0", the index-based tag that validateReferences gives to
        // the first entry.
        route.addProperty("final", string(target, "tag") ?: "0")
        route.add("rules", JsonArray())
        return result
    }

    /**
     * Both legacy accessors return an empty string unless the mode is LEGACY, even when a document
     * is stored.
     */
    fun legacyOutbound(bean: AbstractBean): String =
        if (bean.jsonMode == LEGACY) bean.customOutboundJson ?: "" else ""

    fun legacyFull(bean: AbstractBean): String =
        if (bean.jsonMode == LEGACY) bean.customConfigJson ?: "" else ""

    /**
     * A non-blank route.final wins. Otherwise the tag of the first entry in outbounds is used,
     * falling back to endpoints only when outbounds is absent or empty. An untagged first entry,
     * or no entries at all, gives "0".
     */
    fun runtimeTag(root: JsonObject): String {
        val final = string(root.getAsJsonObject("route") ?: JsonObject(), "final")
        if (!final.isNullOrBlank()) return final
        for (name in listOf("outbounds", "endpoints")) {
            val first = root.getAsJsonArray(name)?.firstOrNull() ?: continue
            return string(first.asJsonObject, "tag") ?: "0"
        }
        return "0"
    }

    fun text(json: JsonObject): String = prettyGson.toJson(json)

    /**
     * Type values that mark an object as one that opens connections, so requireAndroidProtection
     * must check how its traffic is bound.
     */
    private val protocolTypes = setOf(
        "direct", "socks", "http", "shadowsocks", "vmess", "vless", "trojan",
        "hysteria", "hysteria2", "tuic", "anytls", "ssh", "shadowtls", "wireguard",
        "udp", "tcp", "tls", "https", "quic", "h3", "dhcp",
    )

    /**
     * An object with a non-empty detour is skipped, since its traffic leaves through another
     * outbound. An explicit bind_interface must be in allowedInterfaces. Any non-null bind address
     * fails. Otherwise the object passes only when auto-detection is on or the default interface
     * is allowed. For example, bind_interface wlan0 with allowedInterfaces {wlan0} passes.
     */
    private fun checkProtection(
        allowedInterfaces: Set<String>,
        autoDetect: Boolean,
        defaultProtected: Boolean,
        value: JsonObject,
        path: String,
    ) {
        if (!string(value, "detour").isNullOrEmpty()) return
        val bindInterface = string(value, "bind_interface").orEmpty()
        val hasAddress = listOf("inet4_bind_address", "inet6_bind_address").any {
            value.has(it) && value.get(it).isJsonNull.not()
        }
        val protectedByAddress = !hasAddress && (autoDetect || defaultProtected)
        val protected = when {
            bindInterface.isNotEmpty() -> bindInterface in allowedInterfaces
            hasAddress -> false
            else -> protectedByAddress
        }
        if (!protected) {
            throw Invalid(
                ErrorKind.ENVIRONMENT,
                "$path: TUN auto_route requires route.auto_detect_interface=true without source-address overrides, or a currently available non-VPN bind_interface/default_interface; protect_path alone cannot verify Android protection",
            )
        }
    }

    /**
     * auto_detect_interface counts only when no default_interface is set, because a default
     * interface takes precedence. The protection checks are applied to outbounds, endpoints and
     * DNS servers.
     */
    private fun requireAndroidProtection(
        root: JsonObject,
        allowedInterfaces: Set<String>,
    ) {
        val route = root.getAsJsonObject("route")
        val defaultInterface = route?.let { string(it, "default_interface") }.orEmpty()
        val autoDetect = defaultInterface.isEmpty() && route?.get("auto_detect_interface")?.asBoolean == true
        val defaultProtected = defaultInterface in allowedInterfaces
        var seen = 0

        fun visit(value: JsonElement?, path: String) {
            when (value) {
                is JsonObject -> {
                    // Legacy DNS server objects have no type field. They count as connecting
                    // objects unless their address is absent, local or fakeip.
                    val isDnsServer = path.startsWith("dns.servers[") &&
                        !value.has("type") && string(value, "address") !in setOf(null, "local", "fakeip")
                    if (isDnsServer ||
                        string(value, "type") in protocolTypes ||
                        value.has("bind_interface") || value.has("inet4_bind_address") ||
                        value.has("inet6_bind_address") || value.has("protect_path")
                    ) {
                        checkProtection(allowedInterfaces, autoDetect, defaultProtected, value, path)
                        seen += 1
                    }
                    // tls and transport subtrees are not visited, so fields inside them never
                    // trigger a check.
                    for ((key, child) in value.entrySet()) {
                        if (key !in setOf("tls", "transport")) visit(child, "$path.$key")
                    }
                }
                is JsonArray -> value.forEachIndexed { index, child ->
                    visit(child, "$path[$index]")
                }
                else -> Unit
            }
        }

        visit(root.get("outbounds"), "outbounds")
        visit(root.get("endpoints"), "endpoints")
        root.getAsJsonObject("dns")?.get("servers")?.let { visit(it, "dns.servers") }
        // When no object was checked and no global protection applies, the empty object fails
        // checkProtection and the error is reported under the path route.
        if (seen == 0 && !autoDetect && !defaultProtected) {
            checkProtection(allowedInterfaces, false, false, JsonObject(), "route")
        }
    }

    /**
     * In VPN mode there must be exactly one tun inbound. Outside VPN mode, any tun inbound is an
     * error and nothing else is checked.
     */
    fun requireVpn(root: JsonObject, vpnMode: Boolean, allowedInterfaces: Set<String> = emptySet()) {
        val tunInbounds = root.getAsJsonArray("inbounds")
            ?.map { it.asJsonObject }
            ?.filter { string(it, "type") == "tun" }
            ?: emptyList()
        if (vpnMode && tunInbounds.size != 1) {
            throw Invalid(ErrorKind.MISSING, "VPN mode requires a tun inbound; choose proxy service mode for a proxy-only configuration")
        }
        if (!vpnMode) {
            if (tunInbounds.isNotEmpty()) {
                throw Invalid(ErrorKind.ENVIRONMENT, "A tun inbound requires the Android VPN service mode")
            }
            return
        }
        tunInbounds.forEach { inbound ->
            if (strings(inbound, "address").isEmpty()) {
                throw Invalid(ErrorKind.MISSING, "tun.address is required by the Android VPN interface")
            }
            if (strings(inbound, "include_package").isNotEmpty() &&
                strings(inbound, "exclude_package").isNotEmpty()) {
                throw Invalid(ErrorKind.STRUCTURE, "Android VPN cannot combine include_package and exclude_package")
            }
            listOf(
                "include_uid", "exclude_uid", "include_uid_range", "exclude_uid_range",
                "include_android_user", "include_interface", "exclude_interface",
                "include_mac_address", "exclude_mac_address",
                "auto_redirect", "netns", "loopback_address",
            ).forEach { key ->
                val value = inbound.get(key)
                // value.toString() is the JSON text of the value, so false, null, [] and "" count
                // as unset. For example, "auto_redirect": true or "include_uid": [1000] is
                // rejected.
                if (value != null && value.toString() !in setOf("false", "null", "[]", "\"\"")) {
                    throw Invalid(ErrorKind.UNSUPPORTED, "tun.$key is not implemented by this Android VPN bridge")
                }
            }
            // A missing platform or http_proxy object, or a false enabled flag, skips this check.
            val httpProxy = inbound.getAsJsonObject("platform")?.getAsJsonObject("http_proxy")
            if (httpProxy?.get("enabled")?.asBoolean == true &&
                strings(httpProxy, "match_domain").isNotEmpty()
            ) {
                throw Invalid(ErrorKind.UNSUPPORTED, "tun.platform.http_proxy.match_domain is not supported by Android ProxyInfo")
            }
            // Binding protection is enforced only when auto_route is true. Without auto_route, the
            // outbounds are not inspected.
            if (inbound.get("auto_route")?.asBoolean == true) {
                requireAndroidProtection(root, allowedInterfaces)
            }
        }
    }

    /**
     * Legacy documents get only the protection check, and only when VPN mode is on and some
     * inbound is a tun. Field and count checks from requireVpn are not applied.
     */
    fun requireLegacyVpnProtection(
        root: JsonObject,
        vpnMode: Boolean,
        allowedInterfaces: Set<String> = emptySet(),
    ) {
        if (vpnMode && root.getAsJsonArray("inbounds")?.any {
                string(it.asJsonObject, "type") == "tun"
            } == true) {
            requireAndroidProtection(root, allowedInterfaces)
        }
    }

    /**
     * A wireguard entry belongs in endpoints and every other type in outbounds. Any entry with the
     * same tag is first removed from the opposite list. Then an existing entry with that tag is
     * replaced in place, or the value is appended. For example, a wireguard tag found in outbounds
     * moves to endpoints.
     */
    fun restoreOutbounds(configs: MutableMap<String, Any?>, outbounds: Map<String, Map<String, Any?>>) {
        for ((tag, value) in outbounds) {
            val source = if (value["type"] == "wireguard") "endpoints" else "outbounds"
            val target = if (source == "endpoints") "outbounds" else "endpoints"
            (configs[target] as? List<*>)?.let { original ->
                configs[target] = original.filterNot { (it as? Map<*, *>)?.get("tag") == tag }
            }
            val restored = ArrayList<Any?>((configs[source] as? List<*>).orEmpty())
            val index = restored.indexOfFirst { (it as? Map<*, *>)?.get("tag") == tag }
            if (index < 0) restored.add(value) else restored[index] = value
            configs[source] = restored
        }
    }

    /**
     * An absent key gives null. A present non-string value, including JSON null, throws with the
     * field name.
     */
    fun string(root: JsonObject, name: String): String? {
        val value = root.get(name) ?: return null
        if ((value as? JsonPrimitive)?.isString != true) {
            throw Invalid(ErrorKind.STRUCTURE, "$name: expected string")
        }
        return value.asString
    }

    /**
     * An absent key or JSON null gives an empty list. A single string becomes a one-element list.
     * An array must contain only strings.
     */
    fun strings(root: JsonObject, name: String): List<String> {
        val value = root.get(name) ?: return emptyList()
        if (value.isJsonNull) return emptyList()
        val values = if (value is JsonArray) value.toList() else listOf(value)
        return values.map {
            if (it !is JsonPrimitive || !it.isString) {
                throw Invalid(ErrorKind.STRUCTURE, "$name: expected string or string array")
            }
            it.asString
        }
    }
}
