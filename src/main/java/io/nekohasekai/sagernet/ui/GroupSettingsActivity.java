/*
 * The group settings screen; its finishing callback closes it.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.Unit;

public class GroupSettingsActivity extends ThemedActivity {
    public static Unit $r8$lambda$V76GNV9ARbnLC4r0F7_Se9OgKt0(GroupSettingsActivity activity) {
        activity.finish();
        return Unit.INSTANCE;
    }
}
