/*
 * The window inset listener that ThemedActivity installs on its content view. classId names the
 * handler it was made for; the only one created is 6, ThemedActivity's app bar inset handler, so
 * the target is a ThemedActivity.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class AppBarInsetsListener implements OnApplyWindowInsetsListener {
    public final int classId;
    public final Object target;

    public AppBarInsetsListener(int id, Object target) {
        this.classId = id;
        this.target = target;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return ThemedActivity.onApplyInsets((ThemedActivity) this.target, view, insets);
    }
}
