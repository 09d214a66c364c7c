/*
 * The route settings screen; its finishing callback closes it.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.Unit;

public class RouteSettingsActivity extends ThemedActivity {
    public static Unit close(RouteSettingsActivity activity) {
        activity.finish();
        return Unit.INSTANCE;
    }
}
