/*
 * The group settings screen; its finishing callback closes it.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.Unit;

public class GroupSettingsActivity extends ThemedActivity {
    public static Unit close(GroupSettingsActivity activity) {
        activity.finish();
        return Unit.INSTANCE;
    }
}
