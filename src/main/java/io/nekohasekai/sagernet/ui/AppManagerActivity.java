/*
 * The app manager screen; its finishing callback closes it.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.Unit;

public class AppManagerActivity extends ThemedActivity {
    public static Unit close(AppManagerActivity activity) {
        activity.finish();
        return Unit.INSTANCE;
    }
}
