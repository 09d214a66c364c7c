/*
 * The app manager screen; its finishing callback closes it.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.Unit;

public class AppManagerActivity extends ThemedActivity {
    public static Unit $r8$lambda$cHNbePApBD3eXXGFR2Go2V7x_Bk(AppManagerActivity activity) {
        activity.finish();
        return Unit.INSTANCE;
    }
}
