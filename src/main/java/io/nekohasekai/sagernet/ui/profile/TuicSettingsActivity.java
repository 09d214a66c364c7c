/*
 * The TUIC profile settings screen. Its text fields take a change through the listener below: a
 * blank value is refused; any other is trimmed and set by the listener itself, which then returns
 * false so the untrimmed value is not stored a second time.
 */
package io.nekohasekai.sagernet.ui.profile;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import io.nekohasekai.sagernet.ui.ThemedActivity;

public class TuicSettingsActivity extends ThemedActivity {
    public static boolean onTextChange(EditTextPreference field, Preference preference, Object newValue) {
        String value = newValue.toString();
        if (value.trim().isEmpty()) return false;
        field.setText(value.trim());
        return false;
    }
}
