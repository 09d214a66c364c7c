/*
 * Pushes a protocol value into a preference as its default and, for text or list preferences, as
 * the shown value; other preference types only get the default.
 */
package io.nekohasekai.sagernet.ui.profile;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

public final class ProtocolAdvancedPreferencesKt {
    public static void bindProtocolValue(Preference pref, String value) {
        pref.setDefaultValue(value);
        if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).setText(value);
        } else if (pref instanceof ListPreference) {
            ((ListPreference) pref).setValue(value);
        }
    }
}
