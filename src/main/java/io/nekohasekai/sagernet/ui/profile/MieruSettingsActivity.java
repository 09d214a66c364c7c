/*
 * The Mieru profile settings screen. Its text fields take a change through the same listener as
 * the TUIC screen's.
 */
package io.nekohasekai.sagernet.ui.profile;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import io.nekohasekai.sagernet.ui.ThemedActivity;

public class MieruSettingsActivity extends ThemedActivity {
    public static boolean onTextChange(EditTextPreference field, Preference preference, Object newValue) {
        return TuicSettingsActivity.onTextChange(field, preference, newValue);
    }
}
