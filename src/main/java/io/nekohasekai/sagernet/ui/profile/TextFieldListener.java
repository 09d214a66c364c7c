/*
 * One class serves as both the change listener and the summary provider for a single
 * EditTextPreference, and classId chooses which static change handler runs. Summary requests
 * always go to the same ConnectionSecurityPreferencesKt handler, whatever the id.
 */
package io.nekohasekai.sagernet.ui.profile;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public final class TextFieldListener
        implements Preference.SummaryProvider, Preference.OnPreferenceChangeListener {
    public final int classId;
    public final EditTextPreference field;

    public TextFieldListener(EditTextPreference field, int classId) {
        this.classId = classId;
        this.field = field;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Ids 0, 2 and 3 route to the Tuic, Hysteria and Mieru handlers. Any other id, 1 included,
        // falls through to the Socks handler.
        switch (this.classId) {
            case 0:
                return TuicSettingsActivity.onTextChange(this.field, preference, newValue);
            case 2:
                return HysteriaSettingsActivity.onTextChange(this.field, preference, newValue);
            case 3:
                return MieruSettingsActivity.onTextChange(this.field, preference, newValue);
            default:
                return SocksSettingsActivity.onTextChange(this.field, preference, newValue);
        }
    }

    @Override // androidx.preference.Preference.SummaryProvider
    public final CharSequence provideSummary(Preference preference) {
        // The preference is cast to EditTextPreference, so attaching this provider to any other
        // preference type throws ClassCastException when a summary is requested.
        return ConnectionSecurityPreferencesKt.mtlsSummary(this.field, (EditTextPreference) preference);
    }
}
