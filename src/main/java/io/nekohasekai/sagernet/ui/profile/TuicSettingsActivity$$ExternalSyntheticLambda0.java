/*
 * One class serves as both the change listener and the summary provider for a single
 * EditTextPreference, and $r8$classId chooses which static change handler runs. Summary requests
 * always go to the same ConnectionSecurityPreferencesKt handler, whatever the id.
 */
package io.nekohasekai.sagernet.ui.profile;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

public final /* synthetic */ class TuicSettingsActivity$$ExternalSyntheticLambda0
        implements Preference.SummaryProvider, Preference.OnPreferenceChangeListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ EditTextPreference f$0;

    public /* synthetic */ TuicSettingsActivity$$ExternalSyntheticLambda0(
            EditTextPreference editTextPreference, int classId) {
        this.$r8$classId = classId;
        this.f$0 = editTextPreference;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // Ids 0, 2 and 3 route to the Tuic, Hysteria and Mieru handlers. Any other id, 1 included,
        // falls through to the Socks handler.
        switch (this.$r8$classId) {
            case 0:
                return TuicSettingsActivity.$r8$lambda$GfQ_STwBSyhXgaCZiAO_gTkt2NM(
                        this.f$0, preference, obj);
            case 2:
                return HysteriaSettingsActivity.$r8$lambda$VVIMuzsfkTUZ9eeKJp7wPN0uxv0(
                        this.f$0, preference, obj);
            case 3:
                return MieruSettingsActivity.$r8$lambda$BKaqoC2psCgH6vcCMGLQk5bfz9s(
                        this.f$0, preference, obj);
            default:
                return SocksSettingsActivity.$r8$lambda$vd9nAMm1NUuZV43xy7uBCR9ZpGk(
                        this.f$0, preference, obj);
        }
    }

    @Override // androidx.preference.Preference.SummaryProvider
    public final CharSequence provideSummary(Preference preference) {
        // The preference is cast to EditTextPreference, so attaching this provider to any other
        // preference type throws ClassCastException when a summary is requested.
        return ConnectionSecurityPreferencesKt.$r8$lambda$3kZoOR6fbgEfi0ivTDA6dZMpwHc(
                this.f$0, (EditTextPreference) preference);
    }
}
