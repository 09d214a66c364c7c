/*
 * The Mieru profile settings screen. Its text fields take a change through the same listener as
 * the TUIC screen's.
 */
package io.nekohasekai.sagernet.ui.profile;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import io.nekohasekai.sagernet.ui.ThemedActivity;

public class MieruSettingsActivity extends ThemedActivity {
    public static boolean $r8$lambda$BKaqoC2psCgH6vcCMGLQk5bfz9s(EditTextPreference field, Preference preference, Object newValue) {
        return TuicSettingsActivity.$r8$lambda$GfQ_STwBSyhXgaCZiAO_gTkt2NM(field, preference, newValue);
    }
}
