/*
 * Builds a collapsible category of advanced protocol options on a preference screen. Its state is
 * a JSON string in the profile cache store under CACHE_KEY. refresh asks the bean supplier for the
 * current bean and removes any earlier category. It then adds a new category holding info rows, a
 * clear action and one list or text editor for each field that passes its filters. Every editor
 * listener re-reads the cached JSON, applies one change, writes it back (blank when empty), and
 * calls refresh again after changes to fields that gate other fields.
 */
package io.nekohasekai.sagernet.ui.profile

import android.text.InputType
import android.widget.Toast
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.google.gson.JsonObject
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.ConnectionSecurity
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.ui.profile.ProtocolAdvancedPreferencesKt.bindProtocolValue
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean
import moe.landaro.nb4a.proxy.anytls.AnyTLSBean

/**
 * The bean is a supplier rather than a value, so every refresh, and every clear action it builds,
 * sees the bean as it is at that moment.
 */
class ProtocolAdvancedPreferences(
    private val fragment: PreferenceFragmentCompat, private val bean: () -> AbstractBean
) {

    /**
     * The category added by the last refresh, kept so the next refresh can remove it and carry
     * over its expanded child count; null before the first build.
     */
    private var category: PreferenceCategory? = null

    companion object {
        const val CACHE_KEY = "protocolUiOptions"

        /**
         * Maps each option path to its title resource. Every path that passes the filters in
         * refresh must have an entry here, because the lookup uses getValue, which throws
         * NoSuchElementException for a missing key.
         */
        private val titles = mapOf(
            "authenticated_length" to R.string.protocol_authenticated_length,
            "bbr_profile" to R.string.protocol_bbr_profile,
            "cipher" to R.string.protocol_cipher,
            "client_metadata" to R.string.protocol_client_metadata,
            "client_version" to R.string.protocol_client_version,
            "connect_timeout" to R.string.protocol_connect_timeout,
            "connection_receive_window" to R.string.protocol_connection_receive_window,
            "disable_chrome_parrot" to R.string.protocol_disable_chrome_parrot,
            "disable_path_mtu_discovery" to R.string.protocol_disable_path_mtu_discovery,
            "global_padding" to R.string.protocol_global_padding,
            "heartbeat" to R.string.protocol_heartbeat,
            "hop_interval_max" to R.string.protocol_hop_interval_max,
            "host_key_algorithms" to R.string.protocol_host_key_algorithms,
            "idle_session_check_interval" to R.string.protocol_idle_session_check_interval,
            "idle_session_timeout" to R.string.protocol_idle_session_timeout,
            "idle_timeout" to R.string.protocol_idle_timeout,
            "initial_packet_size" to R.string.protocol_initial_packet_size,
            "keep_alive_period" to R.string.protocol_keep_alive_period,
            "kex_algorithm" to R.string.protocol_kex_algorithm,
            "mac" to R.string.protocol_mac,
            "max_concurrent_streams" to R.string.protocol_max_concurrent_streams,
            "min_idle_session" to R.string.protocol_min_idle_session,
            "multiplex.enabled" to R.string.protocol_multiplex_enabled,
            "multiplex.max_connections" to R.string.protocol_multiplex_max_connections,
            "multiplex.max_streams" to R.string.protocol_multiplex_max_streams,
            "multiplex.min_streams" to R.string.protocol_multiplex_min_streams,
            "multiplex.padding" to R.string.protocol_multiplex_padding,
            "multiplex.protocol" to R.string.protocol_multiplex_protocol,
            "obfs.max_packet_size" to R.string.protocol_obfs_max_packet_size,
            "obfs.min_packet_size" to R.string.protocol_obfs_min_packet_size,
            "obfs.type" to R.string.protocol_obfs_type,
            "stream_receive_window" to R.string.protocol_stream_receive_window,
            "tls.certificate_public_key_sha256" to R.string.protocol_tls_certificate_public_key_sha256,
            "tls.curve_preferences" to R.string.protocol_tls_curve_preferences,
            "tls.disable_sni" to R.string.protocol_tls_disable_sni,
            "tls.ech.config" to R.string.protocol_tls_ech_config,
            "tls.ech.enabled" to R.string.protocol_tls_ech_enabled,
            "tls.ech.query_server_name" to R.string.protocol_tls_ech_query_server_name,
            "tls.handshake_timeout" to R.string.protocol_tls_handshake_timeout,
            "tls.max_version" to R.string.protocol_tls_max_version,
            "tls.min_version" to R.string.protocol_tls_min_version,
            "transport.idle_timeout" to R.string.protocol_transport_idle_timeout,
            "transport.method" to R.string.protocol_transport_method,
            "transport.permit_without_stream" to R.string.protocol_transport_permit_without_stream,
            "transport.ping_timeout" to R.string.protocol_transport_ping_timeout,
            "udp_over_stream" to R.string.protocol_udp_over_stream,
            "udp_timeout" to R.string.protocol_udp_timeout,
            "workers" to R.string.protocol_workers
        )
    }

    fun refresh() {
        val bean = bean()
        val fields = ProtocolOptions.fields(bean)
        // Read before removal so a rebuild keeps the user's expand state; the first call, with no
        // category yet, gets 0.
        val expanded = category?.initialExpandedChildrenCount ?: 0
        category?.let { fragment.preferenceScreen.removePreference(it) }
        // The category is skipped only when both are empty. If the cache still holds options but
        // the bean has no fields, the category still appears so the clear action can remove them.
        if (fields.isEmpty() &&
            DataStore.profileCacheStore.getString(CACHE_KEY).isNullOrBlank()
        ) return

        val context = fragment.requireContext()
        val preferenceCategory = PreferenceCategory(context).apply {
            title = context.getString(R.string.protocol_advanced_options)
            key = "protocolAdvancedCategory"
            initialExpandedChildrenCount = expanded
        }
        category = preferenceCategory
        fragment.preferenceScreen.addPreference(preferenceCategory)
        // Null for any other bean type, so every check below that goes through standardBean is
        // then false.
        val standardBean = bean as? StandardV2RayBean
        // Note row shown only for a gRPC transport on vless, vmess or trojan.
        if (standardBean?.type == "grpc" &&
            ProtocolOptions.protocol(bean) in setOf("vless", "vmess", "trojan")
        ) {
            preferenceCategory.addPreference(
                Preference(context).apply {
                    title = context.getString(R.string.protocol_grpc_lite_supported)
                    isSelectable = false
                },
            )
        }
        // Informational row only; isSelectable false keeps it from reacting to taps.
        if (NodeJson.enabled(bean)) {
            preferenceCategory.addPreference(
                Preference(context).apply {
                    title = context.getString(R.string.protocol_manual_override_priority)
                    isSelectable = false
                },
            )
        }
        preferenceCategory.addPreference(
            Preference(context).apply {
                title = context.getString(R.string.protocol_clear_options)
                summary = context.getString(R.string.protocol_clear_options_summary)
                setOnPreferenceClickListener {
                    // Unparseable cached JSON counts as an empty object here, so clearing still
                    // works when the stored text is invalid.
                    val current =
                        try {
                            ProtocolOptions.parse(
                                DataStore.profileCacheStore.getString(CACHE_KEY)
                            )
                        } catch (_: Exception) {
                            JsonObject()
                        }
                    val cleared =
                        ConnectionSecurity.clearAdvancedOptions(bean, current)
                    // An empty result is stored as an empty string, which the blank check at the
                    // top of refresh treats as having no options.
                    DataStore.profileCacheStore.putString(
                        CACHE_KEY,
                        if (cleared.size() == 0) "" else cleared.toString(),
                    )
                    refresh()
                    true
                }
            },
        )
        // Parsed once for filtering and display. If the cached text is invalid, an error row is
        // added and no field editors are built, leaving the clear action as the way out.
        val options =
            try {
                ProtocolOptions.parse(DataStore.profileCacheStore.getString(CACHE_KEY))
            } catch (_: Exception) {
                preferenceCategory.addPreference(
                    Preference(context).apply {
                        title = context.getString(R.string.protocol_option_invalid_json)
                        isSelectable = false
                    },
                )
                return
            }

        // Each field passes a fixed chain of filters; any filter that fails skips just that field.
        fields.forEach { field ->
            if (!ProtocolOptions.editableField(bean, field.path)) return@forEach
            if (!ConnectionSecurity.showsAdvancedField(bean, options, field.path)) {
                return@forEach
            }
            // Reality counts as on when the standard bean's computed security mode is REALITY, or
            // when the options hold tls.reality.enabled set to true.
            val hasReality =
                (
                    standardBean?.let { ConnectionSecurity.mode(it, options) } ==
                        ConnectionSecurity.Mode.REALITY
                    ) || ProtocolOptions.get(options, "tls.reality.enabled")?.asBoolean == true
            if (hasReality && field.path in setOf(
                    "tls.disable_sni",
                    "tls.certificate_public_key_sha256",
                )
            ) return@forEach
            // The ECH query name is shown only when ECH is on in one of three ways (the standard
            // bean flag, a non-blank AnyTLS ECH config, or the option) and Reality is off.
            if (field.path == "tls.ech.query_server_name") {
                val anyTls = bean as? AnyTLSBean
                val standardEch = standardBean?.enableECH == true
                val anyTlsEch = anyTls?.echConfig?.isNotBlank() == true
                val echEnabled =
                    standardEch ||
                        anyTlsEch ||
                        ProtocolOptions.get(options, "tls.ech.enabled")?.asBoolean ==
                        true
                if (!echEnabled || hasReality) return@forEach
            }
            // For multiplex sub-options, an explicit multiplex.enabled option wins over the bean.
            // For example, an option of false hides them even when enableMux is true, and with no
            // option, enableMux decides.
            if (field.path.startsWith("multiplex.") && field.path != "multiplex.enabled") {
                val enabled =
                    ProtocolOptions.get(options, "multiplex.enabled")?.asBoolean ?: (
                        standardBean?.enableMux ==
                            true
                        )
                if (!enabled) return@forEach
            }
            // Obfs size fields appear only when obfs.type is exactly "gecko"; obfs.type itself is
            // always eligible.
            if (field.path.startsWith("obfs.") && field.path != "obfs.type" &&
                ProtocolOptions.get(options, "obfs.type")?.asString != "gecko"
            ) {
                return@forEach
            }
            val label = context.getString(titles.getValue(field.path))
            val value = ProtocolOptions.text(options, field)
            // Boolean and choice fields become lists; every other kind becomes a free-text editor.
            val pref: DialogPreference =
                if (field.kind in listOf(
                        ProtocolOptions.Kind.BOOLEAN,
                        ProtocolOptions.Kind.CHOICE,
                    )
                ) {
                    val values = if (field.kind == ProtocolOptions.Kind.BOOLEAN) {
                        listOf("true", "false")
                    } else {
                        field.choices
                    }
                    ListPreference(context).apply {
                        // The leading empty value, labelled as the core default, lets the user
                        // unset the option. For a boolean the lists are ["", "true", "false"].
                        entryValues = (listOf("") + values).toTypedArray<CharSequence>()
                        entries = (listOf(context.getString(R.string.protocol_core_default)) + values)
                            .toTypedArray<CharSequence>()
                        // Not persisted to shared preferences, because the value lives only in the
                        // cached JSON. bindProtocolValue below fills in the displayed value.
                        isPersistent = false
                        summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                    }
                } else {
                    EditTextPreference(context).apply {
                        isPersistent = false
                        // The static ECH config gets its own help text; other fields get help
                        // chosen by their kind.
                        dialogMessage =
                            if (field.path == "tls.ech.config") {
                                context.getString(R.string.protocol_static_ech_help)
                            } else {
                                context.getString(
                                    when (field.kind) {
                                        ProtocolOptions.Kind.DURATION ->
                                            R.string.protocol_duration_help
                                        ProtocolOptions.Kind.PINS ->
                                            R.string.protocol_pin_help
                                        ProtocolOptions.Kind.LIST ->
                                            R.string.protocol_list_help
                                        else -> R.string.protocol_default_help
                                    },
                                )
                            }
                        summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
                        setOnBindEditTextListener {
                            // Integers get a numeric keyboard, pins and lists allow several lines,
                            // and other text turns off suggestions.
                            it.inputType =
                                when (field.kind) {
                                    ProtocolOptions.Kind.INTEGER ->
                                        InputType.TYPE_CLASS_NUMBER
                                    ProtocolOptions.Kind.PINS,
                                    ProtocolOptions.Kind.LIST ->
                                        InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                            InputType.TYPE_CLASS_TEXT
                                    else ->
                                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                                            InputType.TYPE_CLASS_TEXT
                                }
                        }
                    }
                }
            pref.apply {
                // The prefix keeps these keys apart from the profile's own preference keys.
                key = "protocolAdvanced.${field.path}"
                title = label
                bindProtocolValue(pref, value)
                // When curve preferences are unsupported for this bean and these options, the
                // editor is disabled. The summary provider is cleared first because androidx
                // Preference throws if setSummary is called while a provider is set.
                if (field.path == "tls.curve_preferences" &&
                    !ProtocolOptions.supportsTlsCurvePreferences(bean, options)
                ) {
                    isEnabled = false
                    summaryProvider = null
                    summary = context.getString(R.string.protocol_tls_curves_standard_only)
                }
                setOnPreferenceChangeListener { _, newValue ->
                    try {
                        // Re-reads the cache instead of using the options captured at build time,
                        // so changes made through other editors since this refresh are kept.
                        val current = ProtocolOptions.parse(
                            DataStore.profileCacheStore.getString(CACHE_KEY),
                        )
                        val updated =
                            ProtocolOptions.set(current, field, newValue.toString())
                        DataStore.profileCacheStore.putString(
                            CACHE_KEY,
                            if (updated.size() == 0) "" else updated.toString(),
                        )
                        // These fields control whether other fields are visible. The rebuild is
                        // posted so it runs after this callback returns, and it is skipped when
                        // the fragment has no view.
                        if (field.path in setOf(
                                "tls.ech.enabled",
                                "multiplex.enabled",
                                "obfs.type",
                            )
                        ) {
                            this@ProtocolAdvancedPreferences.fragment.view?.post {
                                refresh()
                            }
                        }
                        // Returning true lets the preference take the new value for its display.
                        true
                    } catch (_: Exception) {
                        // On a parse or set failure, the user sees a toast and false is returned,
                        // so the displayed value stays unchanged. TLS paths show the invalid-JSON
                        // message; all others name the field.
                        Toast.makeText(
                            context,
                            if (field.path.startsWith("tls.")) {
                                context.getString(R.string.protocol_option_invalid_json)
                            } else {
                                context.getString(R.string.protocol_option_invalid, label)
                            },
                            Toast.LENGTH_LONG,
                        ).show()
                        false
                    }
                }
            }
            preferenceCategory.addPreference(pref)
        }
    }
}
