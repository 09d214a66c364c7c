/*
 * Keeps the mTLS certificate and key preferences in line with a protocol-options JSON string.
 * bindMtlsValue binds one value without persisting it and gives it a set-or-unset summary, and
 * syncMtlsValues rebinds both fields from a JSON string.
 */
@file:JvmName("ConnectionSecurityPreferencesKt")

package io.nekohasekai.sagernet.ui.profile

import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.MtlsOptions
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.ui.profile.ProtocolAdvancedPreferencesKt.bindProtocolValue

fun bindMtlsValue(preference: EditTextPreference, value: String) {
    preference.setPersistent(false)
    bindProtocolValue(preference, value)
    // The summary only reports whether a value is set, as judged by MtlsOptions.isSet, and never
    // shows the PEM text itself.
    preference.summaryProvider = Preference.SummaryProvider<EditTextPreference> { mtlsSummary(preference, it) }
}

fun mtlsSummary(preference: EditTextPreference, summarized: EditTextPreference): CharSequence =
        preference.context.getString(if (MtlsOptions.INSTANCE.isSet(summarized.text)) R.string.mtls_set else R.string.mtls_unset)

fun PreferenceFragmentCompat.syncMtlsValues(protocolOptionsJson: String) {
    // Unparseable JSON leaves both fields unchanged and shows no message.
    val options = try {
        ProtocolOptions.parse(protocolOptionsJson)
    } catch (_: Exception) {
        return
    }
    listOf(
        "mtlsClientCertificate" to MtlsOptions.INSTANCE.certificate,
        "mtlsClientKey" to MtlsOptions.INSTANCE.key
    ).forEach { (key, field) ->
        val preference = findPreference<EditTextPreference>(key) ?: return@forEach
        val value = ProtocolOptions.text(options, field)
        // Rebinding happens only when the text differs, so fields that already match are left
        // alone.
        if (preference.text != value) bindMtlsValue(preference, value)
    }
}
