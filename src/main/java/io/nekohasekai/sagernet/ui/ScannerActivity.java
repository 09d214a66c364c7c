/*
 * The scanner screen; its close button finishes it.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

public class ScannerActivity extends ThemedActivity {
    public static void close(ScannerActivity activity, View view) {
        activity.finish();
    }
}
