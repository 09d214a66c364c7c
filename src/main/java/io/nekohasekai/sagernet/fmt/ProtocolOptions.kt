/*
 * Maps a per-bean JSON object of advanced protocol options onto sing-box outbound options, and
 * describes which of those options the editor exposes for each protocol. protocol() turns a bean
 * into a type name that fields(), editableField() and effectiveOptions() branch on. The editor
 * reads values with text() and writes them with set(), which passes input through value() for
 * validation and conversion. applyTo() parses the stored JSON, filters it through
 * effectiveOptions() and merges the result into the outbound's config map. validationOutbound()
 * builds a throwaway outbound from a cloned bean so callers can inspect the merged result.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.ToNumberPolicy
import com.google.gson.internal.bind.JsonTreeReader
import com.google.gson.reflect.TypeToken
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.hysteria.HysteriaBean
import io.nekohasekai.sagernet.fmt.hysteria.buildSingBoxOutboundHysteriaBean
import io.nekohasekai.sagernet.fmt.shadowsocks.ShadowsocksBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.ssh.SSHBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import io.nekohasekai.sagernet.fmt.tuic.TuicBean
import io.nekohasekai.sagernet.fmt.tuic.buildSingBoxOutboundTuicBean
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.fmt.v2ray.buildSingBoxOutboundStandardV2RayBean
import io.nekohasekai.sagernet.fmt.v2ray.buildSingBoxOutboundTLS
import io.nekohasekai.sagernet.fmt.wireguard.WireGuardBean
import java.math.BigDecimal
import moe.landaro.nb4a.SingBoxOptions
import moe.landaro.nb4a.proxy.anytls.AnyTLSBean
import moe.landaro.nb4a.proxy.anytls.buildSingBoxOutboundAnyTLSBean
import moe.landaro.nb4a.proxy.shadowtls.ShadowTLSBean
import moe.landaro.nb4a.utils.Util

object ProtocolOptions {

    /**
     * Merges the bean's stored options into option._hack_config_map through Util.mergeMap. With
     * external set, it only requires that no options are stored, throwing IllegalArgumentException
     * otherwise, and then returns without merging. Stored text that is not a JSON object throws
     * from parse.
     */
    fun applyTo(
        option: SingBoxOptions.SingBoxOption, bean: AbstractBean, external: Boolean = false
    ) {
        if (external) {
            require(bean.protocolOptionsJson.isNullOrBlank()) {
                "Native protocol advanced options cannot be used with an external plugin; clear protocol advanced options first"
            }
            return
        }
        val parsed = parse(bean.protocolOptionsJson)
        // LONG_OR_DOUBLE makes whole numbers such as 30 deserialize as Long instead of Gson's
        // default Double, so integer options stay integers in the merged map.
        val gson = GsonBuilder().apply {
            setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        }.create()
        Util.mergeMap(
            option._hack_config_map, effectiveOptions(bean, parsed)?.let {
                // JsonTreeReader reads the JsonObject tree straight into a Map without first
                // serializing it to a string.
                gson.fromJson<Map<String, Any>>(
                    JsonTreeReader(it), object : TypeToken<Map<String, Any>>() {}.type
                )
            }
        )
    }

    /**
     * Walks root one key at a time and returns null when a key is missing, when an intermediate
     * node is not an object, or when the final value is JSON null. Callers therefore treat an
     * explicit null the same as an absent key.
     */
    fun get(root: JsonObject, path: String): JsonElement? {
        var node: JsonElement = root
        for (key in path.split(*charArrayOf())) {
            if (!node.isJsonObject) return null
            node = node.asJsonObject.get(key) ?: return null
        }
        return node.takeUnless { it.isJsonNull }
    }

    /**
     * Renders a stored value for a text input. An absent value gives an empty string. An array
     * joins its items with newlines, with primitives unquoted and anything else as JSON, so
     * ["a","b"] becomes "a\nb". Other values give their string or JSON form.
     */
    fun text(root: JsonObject, spec: Field): String {
        val value = get(root, spec.path) ?: return ""
        return if (value.isJsonArray) value.asJsonArray.joinToString("\n") {
            if (it.isJsonPrimitive) it.asString else it.toString()
        } else if (value.isJsonPrimitive) value.asString else value.toString()
    }

    /**
     * Returns a modified deep copy and leaves root unchanged. Blank input, for which value returns
     * null, removes the leaf, while non-blank input creates any missing parent objects. It throws
     * when an existing parent is not an object.
     */
    fun set(root: JsonObject, spec: Field, input: String): JsonObject {
        val result = root.deepCopy()
        val parts = spec.path.split(*charArrayOf())
        val parents = mutableListOf<Pair<JsonObject, String>>()
        val parsed = value(spec, input)
        var current = result
        for (key in parts.dropLast(1)) {
            val child = current.get(key)
            require(child == null || child.isJsonObject) {
                "${spec.path}: parent $key must be an object; use the JSON editor"
            }
            // Removing a value whose parent does not exist needs no change, so the copy is
            // returned as is instead of gaining empty parents.
            if (child == null && parsed == null) return result
            // Each (object, key) step is recorded so that the pruning loop below can revisit the
            // parents.
            parents.add(current to key)
            current = child?.asJsonObject ?: JsonObject().also { current.add(key, it) }
        }
        parsed?.let { current.add(parts.last(), it) } ?: current.remove(parts.last())
        // Drop parent objects left empty, innermost first.
        for ((parent, key) in parents.asReversed()) {
            // The loop stops at the first non-empty level, because every outer parent contains
            // that level and cannot be empty either.
            if (parent[key].asJsonObject.size() == 0) parent.remove(key) else break
        }
        return result
    }

    /**
     * Converts editor input into the JSON to store, or returns null for blank input, which callers
     * treat as removal. PEM input keeps its surrounding whitespace, while every other kind is
     * trimmed. Input that breaks the field's rules throws IllegalArgumentException with a
     * user-facing message.
     */
    fun value(spec: Field, input: String): JsonElement? {
        val raw = if (spec.kind == Kind.PEM) input else input.trim()
        if (raw.isBlank()) return null
        // tls.* fields that are not boolean or choice skip kind validation. Lists become arrays of
        // trimmed, non-blank items, and everything else, durations and text included, is stored as
        // typed. For example, "a, b\n" in a LIST field gives ["a","b"].
        if (spec.path.startsWith("tls.") && spec.kind != Kind.BOOLEAN && spec.kind != Kind.CHOICE) {
            return if (spec.kind == Kind.LIST || spec.kind == Kind.PINS) JsonArray().also { output ->
                raw.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
                    .forEach { output.add(JsonPrimitive(it)) }
            } else JsonPrimitive(raw)
        }
        return when (spec.kind) {
            // Items are split on commas or newlines, trimmed, and blank items are dropped, so
            // "aes, ,chacha" gives ["aes","chacha"]. Input made only of separators throws instead
            // of storing an empty array. When choices is non-empty, every item must be one of
            // them.
            Kind.LIST, Kind.PINS -> raw.split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }
                .also {
                    require(it.isNotEmpty()) { "Empty list" }
                    require(spec.choices.isEmpty() || it.all(spec.choices::contains)) { "Unsupported list value for ${spec.path}" }
                }.fold(JsonArray()) { array, item ->
                    array.add(JsonPrimitive(item))
                    array
                }

            Kind.PEM -> JsonPrimitive(raw)
            // durationNanos only validates the text. The stored value is the original text, not
            // the nanosecond count.
            Kind.DURATION -> JsonPrimitive(raw.also { durationNanos(it) })
            Kind.INTEGER -> {
                // The digit-only regex rejects signs and decimals. toLongOrNull returns null for
                // digit strings beyond the Long range, and those end in the range error. For
                // initial_packet_size, limited to 1200..65527, the input "1100" passes the regex
                // but throws the range message.
                require(raw.matches(Regex("[0-9]+"))) { "Use a non-negative whole number" }
                raw.toLongOrNull()
                    ?.takeIf { it in spec.min..spec.max }?.let(::JsonPrimitive)
                    ?: throw IllegalArgumentException("Value must be in ${spec.min}..${spec.max}")
            }

            Kind.BOOLEAN -> {
                // Only lowercase true and false are accepted. Leaving the input blank, the core
                // default, has already returned null above.
                require(raw == "true" || raw == "false") { "Choose true, false or core default" }
                JsonPrimitive(raw.toBoolean())
            }

            Kind.CHOICE -> {
                require(raw in spec.choices) { "Unsupported value for ${spec.path}" }
                JsonPrimitive(raw)
            }

            Kind.TEXT -> {
                // Rejects ASCII control characters, meaning codes below 0x20 and DEL 0x7f, so tabs
                // and newlines are refused too.
                require(raw.none { it.code < 0x20 || it.code == 0x7f }) { "Control characters are not allowed in ${spec.path}" }
                // The limit counts UTF-8 bytes, not characters. For example, 400 three-byte
                // characters make 1200 bytes and fail.
                require(spec.path != "client_metadata" || raw.toByteArray(Charsets.UTF_8).size <= 1024) { "Client metadata must not exceed 1024 UTF-8 bytes" }
                require(spec.path != "transport.method" || raw.matches(Regex(""))) { "Invalid HTTP method" }
                JsonPrimitive(raw)
            }
        }
    }

    /**
     * Selects how value() parses input. LIST and PINS are handled identically.
     */
    enum class Kind {
        TEXT, PEM, DURATION, INTEGER, BOOLEAN, LIST, PINS, CHOICE
    }

    /**
     * path is a key path into the options object. min and max bound INTEGER values inclusively and
     * default to 0 and Int.MAX_VALUE. choices restricts CHOICE values and, when non-empty, LIST
     * items.
     */
    data class Field(
        val path: String,
        val kind: Kind,
        val min: Long = 0L,
        val max: Long = Int.MAX_VALUE.toLong(),
        val choices: List<String> = emptyList()
    )

    /**
     * Returns the outbound type name used throughout this object, or null when the bean has no
     * native options, such as a Hysteria bean that is neither version 2 nor protocol 0, or TUIC
     * other than version 5. VMessBean yields vless or vmess depending on isVLESS. The branches are
     * checked top-down, so a bean matching several types takes the first.
     */
    fun protocol(bean: AbstractBean): String? = when (bean) {
        is AnyTLSBean -> "anytls"
        is ShadowTLSBean -> "shadowtls"
        is HttpBean -> "http"
        is TrojanBean -> "trojan"
        is VMessBean -> if (bean.isVLESS) "vless" else "vmess"
        is HysteriaBean -> if (bean.protocolVersion == 2) "hysteria2" else if (bean.protocol == 0) "hysteria" else null
        is TuicBean -> if (bean.protocolVersion == 5) "tuic" else null
        is SOCKSBean -> "socks"
        is ShadowsocksBean -> "shadowsocks"
        is SSHBean -> "ssh"
        is WireGuardBean -> "wireguard"
        else -> null
    }

    fun supportsSharedTransport(bean: AbstractBean) = bean !is HttpBean

    /**
     * hysteria2 is excluded because effectiveOptions always clears tls.alpn for it.
     */
    fun supportsCustomAlpn(bean: AbstractBean) = protocol(bean) != "hysteria2"

    /**
     * Builds the merged outbound and returns true only when TLS is enabled, the engine is in the
     * allowed set, and neither uTLS nor Reality is enabled. Any exception, such as bad JSON or a
     * non-boolean enabled value, gives false.
     */
    fun supportsTlsCurvePreferences(bean: AbstractBean, root: JsonObject): Boolean =
        try {
            val options = validationOutbound(bean, root)
            val tls = options?.getAsJsonObject("tls")
            tls != null && get(tls, "enabled")?.asBoolean == true && get(tls, "engine")?.asString.orEmpty() in setOf("", "") && get(tls, "utls.enabled")?.asBoolean != true && get(tls, "reality.enabled")?.asBoolean != true
        } catch (_: Exception) {
            false
        }

    /**
     * Works on a clone, so the bean being edited keeps its own JSON. The clone receives root as
     * its stored options, its outbound is built and merged through applyTo, and the result is
     * converted to a JsonObject. Returns null for bean types with no builder here and for Hysteria
     * or TUIC variants that are not native QUIC.
     */
    internal fun validationOutbound(bean: AbstractBean, root: JsonObject): JsonObject? {
        val candidate = bean.clone()
        candidate.protocolOptionsJson = root.toString()
        val option = when (candidate) {
            is AnyTLSBean -> buildSingBoxOutboundAnyTLSBean(candidate)
            is ShadowTLSBean -> SingBoxOptions.Outbound_ShadowTLSOptions().also {
                it.type = "shadowtls"
                it.tls = buildSingBoxOutboundTLS(candidate, false)
            }

            is StandardV2RayBean -> buildSingBoxOutboundStandardV2RayBean(candidate, false)
            is HysteriaBean -> if (isNativeQuic(candidate)) buildSingBoxOutboundHysteriaBean(
                candidate, false
            ) else return null

            is TuicBean -> if (isNativeQuic(candidate)) buildSingBoxOutboundTuicBean(
                candidate, false
            ) else return null

            else -> return null
        }
        // external defaults to false here, so root is always merged, whatever plugin setting the
        // real profile has.
        applyTo(option, candidate)
        option._hack_custom_config = NodeJson.legacyOutbound(candidate)
        return Gson().toJsonTree(option.asMap()).asJsonObject
    }

    fun isNativeQuic(bean: AbstractBean) = protocol(bean) in setOf("hysteria", "hysteria2", "tuic")

    /**
     * For hysteria v1 beans, moves a boolean disable_path_mtu_discovery from the JSON onto
     * bean.disableMtuDiscovery, which matches editableField hiding that path for hysteria.
     * Unparseable JSON, a missing key or a non-boolean value leaves the bean unchanged. An object
     * emptied by the move is stored as blank, which parse later reads back as an empty object.
     */
    fun migrateEditorOptions(bean: AbstractBean) {
        if (bean !is HysteriaBean || protocol(bean) != "hysteria") return
        val root = try {
            parse(bean.protocolOptionsJson)
        } catch (_: Exception) {
            return
        }
        val value = get(root, "disable_path_mtu_discovery") ?: return
        if (value !is JsonPrimitive || !value.asJsonPrimitive.isBoolean) return
        bean.disableMtuDiscovery = value.asBoolean
        root.remove("disable_path_mtu_discovery")
        bean.protocolOptionsJson = if (root.size() == 0) "" else root.toString()
    }

    /**
     * Since && binds tighter than ||, this reads as three alternatives. The first is that
     * ConnectionSecurity reports extra options. The second is a Reality-mode bean that is HTTP or
     * VMess but not VLESS. The third is that the legacy outbound JSON already holds a path listed
     * by fields(). Failures while building or parsing count as false.
     */
    fun hasAdvancedOptions(bean: AbstractBean): Boolean =
        ConnectionSecurity.hasAdditionalOptions(bean) || bean is StandardV2RayBean &&
            ConnectionSecurity.mode(bean) == ConnectionSecurity.Mode.REALITY &&
            (bean is HttpBean || bean is VMessBean && !bean.isVLESS) || try {
            fields(bean).any { get(parse(NodeJson.legacyOutbound(bean)), it.path) != null }
        } catch (_: Exception) {
            false
        }

    /**
     * Hides three paths. tls.ech.query_server_name is hidden on native QUIC.
     * transport.permit_without_stream is hidden for every bean. disable_path_mtu_discovery is
     * hidden for hysteria, which keeps that setting on the bean instead.
     */
    fun editableField(bean: AbstractBean, path: String): Boolean =
        !(path == "tls.ech.query_server_name" && isNativeQuic(bean)) && path != "transport.permit_without_stream" && !(path == "disable_path_mtu_discovery" && protocol(bean) == "hysteria")

    /**
     * Starts from ConnectionSecurity's result and removes options the target protocol must not
     * receive. omit calls set with blank input, so each removal also prunes emptied parents. HTTP
     * beans lose multiplex and transport entirely, and hysteria2 loses tls.alpn. The tls object
     * then goes through MtlsOptions' blank inline cleanup.
     */
    fun effectiveOptions(bean: AbstractBean, root: JsonObject): JsonObject? {
        fun omit(result: JsonObject, path: String): JsonObject = set(result, Field(path, Kind.TEXT), "")
        var result = ConnectionSecurity.effectiveOptions(bean, root)
        if (isNativeQuic(bean)) result = omit(result, "tls.ech.query_server_name")
        if (protocol(bean) in setOf("vless", "vmess", "trojan")) result =
            omit(result, "transport.permit_without_stream")
        if (bean is HttpBean) {
            result.remove("multiplex")
            result.remove("transport")
        }
        if (protocol(bean) == "hysteria2") result = set(result, Field("tls.alpn", Kind.LIST), "")
        result.get("tls")?.let { if (it is JsonObject) MtlsOptions.INSTANCE.omitBlankInline(it) }
        return result
    }

    /**
     * Lists editor fields: connect_timeout for every known protocol, then protocol-specific
     * entries, then the QUIC, multiplex, transport and TLS groups in that order. A null protocol
     * gets none. For example, tuic gets 15 fields: connect_timeout, its own 2, 5 QUIC fields, 2
     * receive windows, 3 TLS fields and the 2 ECH fields.
     */
    fun fields(bean: AbstractBean): List<Field> {
        val protocol = protocol(bean) ?: return emptyList()
        val result = mutableListOf(Field("connect_timeout", Kind.DURATION))
        when (protocol) {
            "ssh" -> result += listOf(
                Field("host_key_algorithms", Kind.LIST),
                Field("client_version", Kind.TEXT),
                Field("cipher", Kind.LIST),
                Field("mac", Kind.LIST),
                Field("kex_algorithm", Kind.LIST),
            )

            "wireguard" -> result += listOf(
                Field("workers", Kind.INTEGER, 1, Int.MAX_VALUE.toLong()),
                Field("udp_timeout", Kind.DURATION)
            )

            "anytls" -> result += listOf(
                Field("idle_session_check_interval", Kind.DURATION),
                Field("idle_session_timeout", Kind.DURATION),
                Field("min_idle_session", Kind.INTEGER),
                Field("client_metadata", Kind.TEXT),
            )

            "vmess" -> result += listOf(
                Field("global_padding", Kind.BOOLEAN),
                Field("authenticated_length", Kind.BOOLEAN)
            )

            "tuic" -> result += listOf(
                Field("udp_over_stream", Kind.BOOLEAN),
                Field("heartbeat", Kind.DURATION)
            )

            "hysteria2" -> result += listOf(
                Field("hop_interval_max", Kind.DURATION),
                Field("bbr_profile", Kind.CHOICE, choices = listOf("standard", "conservative", "aggressive")),
                Field("disable_chrome_parrot", Kind.BOOLEAN),
                Field("", Kind.CHOICE, choices = listOf("salamander", "gecko")),
                Field("obfs.min_packet_size", Kind.INTEGER, 0, 2048),
                Field("obfs.max_packet_size", Kind.INTEGER, 0, 2048),
            )
        }
        if (protocol in listOf("hysteria", "hysteria2", "tuic")) {
            result += listOf(
                Field("idle_timeout", Kind.DURATION),
                Field("keep_alive_period", Kind.DURATION),
                Field("max_concurrent_streams", Kind.INTEGER, 1),
                Field("initial_packet_size", Kind.INTEGER, 1200, 65527),
                Field("disable_path_mtu_discovery", Kind.BOOLEAN)
            )
            // The receive windows apply only to hysteria2 and tuic and are bounded from 1 to
            // Long.MAX_VALUE.
            if (protocol != "hysteria") result += listOf(
                Field("stream_receive_window", Kind.INTEGER, 1, Long.MAX_VALUE),
                Field("connection_receive_window", Kind.INTEGER, 1, Long.MAX_VALUE)
            )
        }
        if (protocol in listOf("vmess", "vless", "trojan", "shadowsocks")) {
            // Shadowsocks alone gets the enabled, protocol and padding fields plus max_streams.
            // vmess, vless and trojan get only max_connections and min_streams.
            if (protocol == "shadowsocks") result += listOf(
                Field("multiplex.enabled", Kind.BOOLEAN),
                Field(
                    "multiplex.protocol",
                    Kind.CHOICE,
                    choices = listOf("", "", "")
                ),
                Field("multiplex.padding", Kind.BOOLEAN),
            )
            result += listOf(
                Field("multiplex.max_connections", Kind.INTEGER, 1),
                Field("multiplex.min_streams", Kind.INTEGER, 1),
            )
            if (protocol == "shadowsocks") result += Field("multiplex.max_streams", Kind.INTEGER, 1)
        }
        // The transport fields depend on bean.type, and only the http type adds a method text
        // field.
        if (bean is StandardV2RayBean && protocol in listOf("vmess", "vless", "trojan")) {
            if (bean.type == "http") result += listOf(
                Field("transport.idle_timeout", Kind.DURATION),
                Field("transport.ping_timeout", Kind.DURATION),
                Field("transport.method", Kind.TEXT),
            )
            else if (bean.type == "") result += listOf(
                Field("transport.idle_timeout", Kind.DURATION),
                Field("transport.ping_timeout", Kind.DURATION),
                Field("transport.permit_without_stream", Kind.BOOLEAN),
            )
        }
        if (protocol in listOf(
                "anytls",
                "shadowtls",
                "http",
                "vmess",
                "vless",
                "trojan",
                "hysteria",
                "hysteria2",
                "tuic"
            )
        ) {
            result += listOf(
                Field("tls.handshake_timeout", Kind.DURATION),
                Field("tls.certificate_public_key_sha256", Kind.PINS),
                Field("tls.ech.query_server_name", Kind.TEXT),
            )
            // Version, SNI and curve fields are offered only to the TCP-based TLS protocols.
            if (protocol !in listOf(
                    "hysteria",
                    "hysteria2",
                    "tuic"
                )
            ) result += listOf(
                Field("tls.min_version", Kind.CHOICE, choices = listOf("1.0", "1.1", "1.2", "1.3")),
                Field("tls.max_version", Kind.CHOICE, choices = listOf("1.0", "1.1", "1.2", "1.3")),
                Field("tls.disable_sni", Kind.BOOLEAN),
                Field(
                    "tls.curve_preferences",
                    Kind.LIST,
                    choices = listOf("", "", "", "", "")
                ),
            )
            if (protocol in listOf("hysteria", "hysteria2", "tuic")) result += listOf(
                Field("tls.ech.enabled", Kind.BOOLEAN), Field("tls.ech.config", Kind.LIST),
            )
        }
        return result
    }

    /**
     * Sums each number-and-unit match, scaled by its unit factor, into BigDecimal nanoseconds so
     * that large sums cannot overflow. offset requires the matches to be contiguous from the
     * start, so a gap fails at once. The final check requires the whole string to be consumed and
     * the total to be zero or between 1 and Long.MAX_VALUE. A bare "0" is accepted as zero.
     */
    fun durationNanos(value: String): BigDecimal {
        // The length cap bounds the work done by the regex and the summing.
        require(value.length <= 128) { "Duration is too long" }
        if (value == "0") return BigDecimal.ZERO
        val units = mapOf(
            "" to "1",
            "" to "1000",
            "" to "1000",
            "" to "1000",
            "" to "",
            "" to "",
            "" to "",
            "" to "",
        )
        var offset = 0
        val total = Regex("").findAll(value)
            .fold(BigDecimal.ZERO) { acc, match ->
                require(match.range.first == offset) { "Use a positive duration with units, e.g. 30s or 1m30s" }
                offset = match.range.last + 1
                acc.add(BigDecimal(match.groupValues[1]).multiply(BigDecimal(units.getValue(match.groupValues[2]))))
            }
        require(offset == value.length && offset > 0 && (total.signum() == 0 || total >= BigDecimal.ONE) && total <= BigDecimal.valueOf(
            Long.MAX_VALUE
        )) { "Use a positive duration within the core time.Duration range" }
        return total
    }

    /**
     * Null or blank input gives a new empty object. Anything else must parse as a JSON object:
     * arrays and primitives throw IllegalArgumentException, and malformed text throws from
     * JsonParser.
     */
    fun parse(json: String?): JsonObject =
        if (json.isNullOrBlank()) JsonObject() else JsonParser.parseString(json)
            .takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IllegalArgumentException("Outbound override must be a JSON object")

}
