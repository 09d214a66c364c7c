/*
 * Works out whether a proxy bean connects with no security, plain TLS or Reality, and rewrites its
 * protocol-options JSON to match that choice. mode reads the choice from the bean's fields and the
 * "tls.reality.enabled" option, and select writes a choice back into the bean. effectiveOptions,
 * hasAdditionalOptions, showsAdvancedField and clearAdvancedOptions all branch on that same mode.
 * Beans whose supported list is empty pass through every helper without mode-specific edits.
 */
package io.nekohasekai.sagernet.fmt

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import moe.landaro.nb4a.proxy.anytls.AnyTLSBean

/** Derives the connection security mode (none, TLS or Reality) from bean fields and protocol options. */
object ConnectionSecurity {
    enum class Mode(val value: String) {
        NONE("none"), TLS("tls"), REALITY("reality")
    }

    /**
     * An empty list marks a bean type the other helpers leave alone; AnyTLS beans cannot choose
     * NONE.
     */
    fun supported(bean: AbstractBean) = when {
        bean is StandardV2RayBean -> listOf(Mode.NONE, Mode.TLS, Mode.REALITY)
        bean is AnyTLSBean -> listOf(Mode.TLS, Mode.REALITY)
        else -> emptyList()
    }

    /**
     * Only keys under "tls." are filtered. In Reality mode just the four handshake and version
     * keys stay visible, so "tls.insecure" is hidden while "tls.min_version" is shown.
     */
    fun showsAdvancedField(bean: AbstractBean, displayOptions: JsonObject, key: String): Boolean {
        if (supported(bean).isEmpty()) return true
        if (!key.startsWith("tls.")) return true
        return when (mode(bean, displayOptions)) {
            Mode.NONE -> false
            Mode.TLS -> true
            Mode.REALITY -> key in setOf(
                "tls.handshake_timeout", "tls.min_version", "tls.max_version", "tls.curve_preferences"
            )
        }
    }

    /**
     * Works on a deep copy, so the caller's object is never edited. NONE drops the whole tls
     * block, and TLS drops any reality block; both TLS and Reality force tls.enabled to true.
     */
    fun effectiveOptions(bean: AbstractBean, protocolOptions: JsonObject): JsonObject {
        if (supported(bean).isEmpty()) return protocolOptions.deepCopy()
        val out = protocolOptions.deepCopy()
        val selected = mode(bean, protocolOptions)
        if (selected == Mode.NONE) {
            out.remove("tls")
            return out
        }
        // Creates the tls object when it is missing so enabled can still be forced when the user
        // set no TLS options.
        val tls = out.getAsJsonObject("tls") ?: JsonObject().also { out.add("tls", it) }
        tls.addProperty("enabled", true)
        if (selected == Mode.TLS) {
            tls.remove("reality")
        } else {
            // In Reality mode the certificate, SNI and ECH keys are removed, Reality is enabled
            // with a key and short id, and uTLS is switched on.
            tls.remove("insecure")
            tls.remove("certificate")
            tls.remove("certificate_path")
            tls.remove("certificate_public_key_sha256")
            tls.remove("disable_sni")
            tls.remove("ech")
            val reality = tls.getAsJsonObject("reality") ?: JsonObject().also { tls.add("reality", it) }
            reality.addProperty("enabled", true)
            // The key and short id come from the options first and fall back to the V2Ray bean
            // fields.
            reality.addProperty("public_key", publicKey(bean, protocolOptions))
            reality.addProperty("short_id", shortId(bean, protocolOptions))
            val utls = tls.getAsJsonObject("utls") ?: JsonObject().also { tls.add("utls", it) }
            utls.addProperty("enabled", true)
        }
        if (tls.size() == 0) out.remove("tls")
        return out
    }

    /**
     * Reports whether the bean carries user options beyond what the security mode implies.
     * Unparseable JSON, or a "tls" key in the legacy outbound, counts as extra. Mode-controlled
     * flags are stripped first, so {"tls":{"enabled":true}} in TLS mode gives false.
     */
    fun hasAdditionalOptions(bean: AbstractBean): Boolean {
        // For unsupported beans, any non-blank options string counts as additional.
        if (supported(bean).isEmpty()) return !bean.protocolOptionsJson.isNullOrBlank()
        val options = try {
            ProtocolOptions.parse(bean.protocolOptionsJson)
        } catch (_: Exception) {
            return true
        }
        val legacy = try {
            ProtocolOptions.parse(NodeJson.legacyOutbound(bean))
        } catch (_: Exception) {
            return true
        }
        if (legacy.has("tls")) return true
        val selected = mode(bean, options)
        if (selected == Mode.NONE) {
            options.remove("tls")
        } else {
            (options.get("tls") as? JsonObject)?.let { tls ->
                tls.remove("enabled")
                if (selected == Mode.TLS) {
                    tls.remove("reality")
                } else if (bean is StandardV2RayBean) {
                    (tls.get("reality") as? JsonObject)?.let { reality ->
                        reality.remove("enabled")
                        if (reality.size() == 0) {
                            tls.remove("reality")
                        }
                    }
                }
                if (tls.size() == 0) options.remove("tls")
            }
        }
        return options.size() > 0
    }

    /**
     * A V2Ray security value other than tls or reality returns NONE before the options are read.
     * Otherwise a boolean tls.reality.enabled decides. Without it, V2Ray security "reality" or a
     * non-blank realityPubKey gives Reality, and everything else is TLS.
     */
    fun mode(bean: AbstractBean, options: JsonObject = displayOptions(bean)): Mode {
        if (bean is StandardV2RayBean && bean.security !in listOf("tls", "reality")) return Mode.NONE
        val enabled = ProtocolOptions.get(options, "tls.reality.enabled")
        return when {
            enabled != null && enabled is JsonPrimitive && enabled.isBoolean ->
                if (enabled.asBoolean) Mode.REALITY else Mode.TLS

            bean is StandardV2RayBean && bean.security == "reality" -> Mode.REALITY
            (bean as? StandardV2RayBean)?.realityPubKey?.isNotBlank() == true -> Mode.REALITY
            else -> Mode.TLS
        }
    }

    /**
     * Throws IllegalArgumentException for a mode the bean does not support. The Reality flag is
     * written only when choosing Reality or when a reality object or public key already exists. In
     * those cases choosing TLS stores false, so mode cannot later fall back to Reality through the
     * public key.
     */
    fun select(bean: AbstractBean, mode: Mode) {
        require(mode in supported(bean)) { "Unsupported connection security mode" }
        var options = ProtocolOptions.parse(bean.protocolOptionsJson)
        val reality = ProtocolOptions.get(options, "tls.reality")
        if (
            mode == Mode.REALITY || reality != null ||
            (bean as? StandardV2RayBean)?.realityPubKey?.isNotBlank() == true
        ) {
            options = ProtocolOptions.set(
                options,
                ProtocolOptions.Field("tls.reality.enabled", ProtocolOptions.Kind.BOOLEAN),
                (mode == Mode.REALITY).toString(),
            )
        }
        if (bean is StandardV2RayBean) {
            // Reality is stored as "tls" here, so mode relies on the tls.reality.enabled flag to
            // tell the two apart.
            bean.security = if (mode == Mode.NONE) "none" else "tls"
        }
        // An options object left empty is saved as an empty string.
        bean.protocolOptionsJson = if (options.size() == 0) "" else options.toString()
    }

    /**
     * The option value wins; otherwise the V2Ray bean's realityPubKey is used, and an empty string
     * for other beans.
     */
    fun publicKey(bean: AbstractBean, options: JsonObject) = ProtocolOptions.get(
        options,
        "tls.reality.public_key",
    )?.asString ?: (bean as? StandardV2RayBean)?.realityPubKey.orEmpty()

    fun shortId(bean: AbstractBean, options: JsonObject) = ProtocolOptions.get(
        options,
        "tls.reality.short_id",
    )?.asString ?: (bean as? StandardV2RayBean)?.realityShortId.orEmpty()

    /**
     * Builds a fresh object holding only the reality enabled, public_key and short_id values found
     * in displayValues, for example {"tls":{"reality":{"short_id":…}}}. Every other option is
     * dropped, and unsupported beans get an empty object.
     */
    fun clearAdvancedOptions(bean: AbstractBean, displayValues: JsonObject): JsonObject {
        if (supported(bean).isEmpty()) return JsonObject()
        return JsonObject().apply {
            listOf("enabled", "public_key", "short_id").forEach { key ->
                ProtocolOptions.get(displayValues, "tls.reality.$key")?.let { value ->
                    val tls = getAsJsonObject("tls") ?: JsonObject().also { add("tls", it) }
                    val reality = tls.getAsJsonObject("reality") ?: JsonObject().also { tls.add("reality", it) }
                    reality.add(key, value.deepCopy())
                }
            }
        }
    }

    /**
     * A parse failure yields an empty object, so mode still falls back to the bean fields.
     */
    private fun displayOptions(bean: AbstractBean) = try {
        ProtocolOptions.parse(bean.protocolOptionsJson)
    } catch (_: Exception) {
        JsonObject()
    }
}
