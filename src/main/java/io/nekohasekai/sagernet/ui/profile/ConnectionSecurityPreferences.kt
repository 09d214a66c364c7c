/*
 * Drives the connection-security part of a profile editor: a mode list, REALITY public key and
 * short ID fields, and mTLS certificate and key fields, all kept out of normal preference
 * persistence. Edits go through current(), which loads the profile bean with the protocol-options
 * JSON held in the profile cache under "protocolUiOptions". They are then written back by
 * storeOptions. Each change listener first checks that JSON with validStoredOptions and rejects
 * the edit if the check fails. bind must run once to install the listeners, and updateVisibility
 * then shows only the fields the chosen mode uses.
 */
package io.nekohasekai.sagernet.ui.profile

import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.ConnectionSecurity
import io.nekohasekai.sagernet.fmt.MtlsOptions
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.ui.profile.ProtocolAdvancedPreferencesKt.bindProtocolValue
import io.nekohasekai.sagernet.fmt.v2ray.StandardV2RayBean

/**
 * bean is a supplier called again on every read, so each step sees the bean as it is at that
 * moment; the fragment supplies preferences, resources and the context for toasts.
 */
class ConnectionSecurityPreferences(
    private val fragment: PreferenceFragmentCompat,
    private val bean: () -> AbstractBean,
) {
    private fun current(): AbstractBean = bean().also {
        // The cached JSON replaces whatever the bean held, so unsaved edits carry over between
        // listeners; a missing cache entry becomes an empty string.
        it.protocolOptionsJson = DataStore.profileCacheStore.getString("protocolUiOptions") ?: ""
    }

    private fun storeOptions(bean: AbstractBean) {
        DataStore.profileCacheStore.putString("protocolUiOptions", bean.protocolOptionsJson)
    }

    /**
     * Returns false and shows a toast when the cached JSON cannot be parsed or has the wrong
     * shape; callers then return false, so the preference keeps its old value.
     */
    private fun validStoredOptions(): Boolean = try {
        val options = ProtocolOptions.parse(current().protocolOptionsJson)
        // Each of these paths must be absent or a JSON object; for example, a string at "tls"
        // fails the require and lands in the catch.
        require(listOf("tls", "tls.reality", "tls.utls").all {
            ProtocolOptions.get(options, it).let { element -> element == null || element is JsonObject }
        })
        // The enabled flag may be missing, but if present it must be a JSON boolean, so the string
        // "true" is rejected.
        require(ProtocolOptions.get(options, "tls.reality.enabled").let {
            it == null || it is JsonPrimitive && it.asJsonPrimitive.isBoolean
        })
        true
    } catch (_: Exception) {
        Toast.makeText(
            fragment.requireContext(),
            R.string.protocol_option_invalid_json,
            Toast.LENGTH_LONG
        ).show()
        false
    }

    private fun show(key: String, visible: Boolean) {
        fragment.findPreference<Preference>(key)?.isVisible = visible
    }

    private fun bindRealityField(key: String, field: String, label: Int) {
        val preference = fragment.findPreference<EditTextPreference>(key)!!
        val bean = current()
        // Unparseable JSON is treated as empty here so the field can still be shown; edits to it
        // are blocked later by validStoredOptions.
        val options = try {
            ProtocolOptions.parse(bean.protocolOptionsJson)
        } catch (_: Exception) {
            JsonObject()
        }
        val current = if (field == "public_key") {
            ConnectionSecurity.publicKey(bean, options)
        } else {
            ConnectionSecurity.shortId(bean, options)
        }
        // For StandardV2RayBean the value is also mirrored in the cache under the preference key,
        // and the change listener below keeps that copy in step.
        if (bean is StandardV2RayBean) {
            DataStore.profileCacheStore.putString(key, current)
        }
        preference.setPersistent(false)
        preference.setTitle(label)
        val help = if (field == "public_key") R.string.connection_reality_public_key_help
        else R.string.connection_reality_short_id_help
        preference.setDialogMessage(help)
        bindProtocolValue(preference, current)
        preference.setOnPreferenceChangeListener { _, newValue ->
            if (!validStoredOptions()) return@setOnPreferenceChangeListener false
            val value = newValue.toString()
            val bean = current()
            val options = ProtocolOptions.parse(bean.protocolOptionsJson)
            val shared = bean is StandardV2RayBean
            // A StandardV2RayBean writes the JSON only when tls.reality.<field> is already present
            // there, and otherwise updates just the cache key; every other bean always writes the
            // JSON.
            if (!shared || ProtocolOptions.get(options, "tls.reality.$field") != null) {
                val updated = ProtocolOptions.set(
                    options,
                    ProtocolOptions.Field("tls.reality.$field", ProtocolOptions.Kind.TEXT),
                    value
                )
                // When the set leaves the object with no members, an empty string is stored
                // instead of "{}".
                bean.protocolOptionsJson = if (updated.size() == 0) "" else updated.toString()
                storeOptions(bean)
            }
            if (shared) DataStore.profileCacheStore.putString(key, value)
            true
        }
    }

    fun bind() {
        val preference = fragment.findPreference<ListPreference>("connectionSecurity")!!
        val modes = ConnectionSecurity.supported(current())
        val labels = fragment.resources.getStringArray(R.array.connection_security_entries)
        // Labels are looked up by enum ordinal, so the string array must list labels in Mode order
        // even when some modes are unsupported; a mode at ordinal 2 takes labels[2].
        preference.entries = modes.map { labels[it.ordinal] as CharSequence }.toTypedArray()
        preference.entryValues = modes.map { it.value as CharSequence }.toTypedArray()
        preference.setPersistent(false)
        bindProtocolValue(preference, ConnectionSecurity.mode(current()).value)
        preference.setOnPreferenceChangeListener { _, newValue ->
            if (!validStoredOptions()) return@setOnPreferenceChangeListener false
            // A value that is not among the supported modes is refused.
            val mode = modes.firstOrNull { it.value == newValue }
                ?: return@setOnPreferenceChangeListener false
            val bean = current()
            ConnectionSecurity.select(bean, mode)
            storeOptions(bean)
            // For StandardV2RayBean, the security value that select set on the bean is also cached
            // under "security".
            if (bean is StandardV2RayBean) DataStore.profileCacheStore.putString(
                "security",
                bean.security
            )
            updateVisibility(mode)
            true
        }
        bindRealityField(
            "realityPubKey",
            "public_key",
            R.string.connection_reality_public_key
        )
        bindRealityField(
            "realityShortId",
            "short_id",
            R.string.connection_reality_short_id
        )
        bindMtlsField("mtlsClientCertificate", MtlsOptions.INSTANCE.certificate)
        bindMtlsField("mtlsClientKey", MtlsOptions.INSTANCE.key)
        fragment.findPreference<ListPreference>("utlsFingerprint")
            ?.setOnPreferenceChangeListener { _, value ->
                val bean = current()
                if (bean is StandardV2RayBean) bean.utlsFingerprint = value.toString()
                // The change listener runs before the new value is stored, so refresh is posted to
                // run afterwards; if the fragment has no view, nothing is posted.
                fragment.view?.post(::refresh)
                true
            }
        updateVisibility(ConnectionSecurity.mode(current()))
    }

    private fun bindMtlsField(key: String, field: ProtocolOptions.Field) {
        // Unlike the REALITY fields, a missing mTLS preference is skipped rather than failing.
        val preference = fragment.findPreference<EditTextPreference>(key) ?: return
        val options = try {
            ProtocolOptions.parse(current().protocolOptionsJson)
        } catch (_: Exception) {
            JsonObject()
        }
        bindMtlsValue(preference, ProtocolOptions.text(options, field))
        preference.setDialogMessage(R.string.mtls_pem_help)
        // The editor is set up for multi-line PEM text with no suggestions. On API 26 and newer,
        // the keyboard is also asked not to learn from the text and autofill is turned off.
        preference.setOnBindEditTextListener { editText ->
            editText.inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            editText.setSingleLine(false)
            editText.minLines = 6
            editText.setHorizontallyScrolling(false)
            editText.gravity = Gravity.TOP or Gravity.START
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                editText.imeOptions = editText.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
        }
        preference.setOnPreferenceChangeListener { _, newValue ->
            if (!validStoredOptions()) return@setOnPreferenceChangeListener false
            // Parsing and setting can still throw after validation passes; that case shows the
            // same toast and rejects the edit.
            try {
                val bean = current()
                val options = ProtocolOptions.parse(bean.protocolOptionsJson)
                val updated = ProtocolOptions.set(options, field, newValue.toString())
                bean.protocolOptionsJson = if (updated.size() == 0) "" else updated.toString()
                storeOptions(bean)
                true
            } catch (_: Exception) {
                Toast.makeText(
                    fragment.requireContext(),
                    R.string.protocol_option_invalid_json,
                    Toast.LENGTH_LONG
                ).show()
                false
            }
        }
    }

    fun refresh() {
        // Reinstalling the summary provider makes the list show its current entry.
        fragment.findPreference<ListPreference>("connectionSecurity")
            ?.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
    }

    private fun updateVisibility(mode: ConnectionSecurity.Mode) {
        refresh()
        // NONE hides every security field, TLS shows the certificate, insecure and ECH options,
        // and REALITY shows the public key and short ID instead.
        val enabled = mode != ConnectionSecurity.Mode.NONE
        val reality = mode == ConnectionSecurity.Mode.REALITY
        show("serverSecurityCategory", enabled)
        show("serverTlsCamouflageCategory", enabled)
        show("serverECHCategory", mode == ConnectionSecurity.Mode.TLS)
        listOf("sni", "alpn", "utlsFingerprint")
            .forEach { show(it, enabled) }
        listOf(
            "certificates",
            "allowInsecure",
            "enableECH",
            "echConfig"
        ).forEach { show(it, mode == ConnectionSecurity.Mode.TLS) }
        listOf(
            "realityPubKey",
            "realityShortId"
        ).forEach { show(it, reality) }
        listOf("mtlsClientCertificate", "mtlsClientKey").forEach {
            // The mTLS fields appear only if MtlsOptions.supported also accepts the current bean.
            show(it, mode == ConnectionSecurity.Mode.TLS && MtlsOptions.INSTANCE.supported(current()))
        }
        fragment.findPreference<ListPreference>("utlsFingerprint")
            ?.setSummaryProvider(Preference.SummaryProvider<ListPreference> { preference ->
                val implicitDefault = reality && preference.value.isNullOrBlank()
                if (implicitDefault) {
                    "chrome (${fragment.getString(R.string.protocol_core_default)})"
                } else {
                    ListPreference.SimpleSummaryProvider.getInstance().provideSummary(preference)
                }
            })
    }
}
