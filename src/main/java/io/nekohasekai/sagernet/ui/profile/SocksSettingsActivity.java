/*
 * The SOCKS profile settings screen. Its text fields take a change through the same listener as
 * the TUIC screen's.
 */
package io.nekohasekai.sagernet.ui.profile;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import io.nekohasekai.sagernet.ui.ThemedActivity;

public class SocksSettingsActivity extends ThemedActivity {
    public static boolean $r8$lambda$vd9nAMm1NUuZV43xy7uBCR9ZpGk(EditTextPreference field, Preference preference, Object newValue) {
        return TuicSettingsActivity.$r8$lambda$GfQ_STwBSyhXgaCZiAO_gTkt2NM(field, preference, newValue);
    }
}
