/*
 * Base activity that applies the normal or dialog theme before creation and records the theme
 * resource and uiMode for subclasses. When the configuration's uiMode changes, it hands itself to
 * ActivityCompat.recreate. On SDK 35 and up it installs an inset listener on the content view,
 * and an inset handler here pads the app bar. Snackbars go through an overridable hook that the
 * base class throws from.
 */
package io.nekohasekai.sagernet.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.utils.Theme;

import java.util.WeakHashMap;

import kotlin.NotImplementedError;

public abstract class ThemedActivity extends AppCompatActivity {
    private boolean isDialog;
    private int themeResId;
    private int uiMode;

    public ThemedActivity() {}

    public ThemedActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    /**
     * Static entry point that forwards to the inset handler below.
     */
    public static WindowInsetsCompat onApplyInsets(ThemedActivity themedActivity, View view, WindowInsetsCompat insets) {
        return padAppBar(themedActivity, view, insets);
    }

    // Pads the app bar so it sits below the system bars.
    private static final WindowInsetsCompat padAppBar(ThemedActivity themedActivity, View view, WindowInsetsCompat insets) {
        // Only the top inset is applied; the app bar's other padding is kept, and a layout without
        // R.id.appbar is left alone.
        int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        AppBarLayout appBarLayout = themedActivity.findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.setPadding(appBarLayout.getPaddingLeft(), top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
        }
        return insets;
    }

    @Override
    public final int getThemeResId() {
        return this.themeResId;
    }

    public final int getUiMode() {
        return this.uiMode;
    }

    public boolean isDialog() {
        return this.isDialog;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a uiMode change, such as a night mode switch, triggers this. uiMode is updated
        // first so the next change compares against the new value.
        if (newConfig.uiMode != this.uiMode) {
            this.uiMode = newConfig.uiMode;
            ActivityCompat.recreate(this);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before the superclass sets
        // up the window and any layout passed to the constructor.
        if (!isDialog()) {
            Theme.INSTANCE.apply(this);
        } else {
            Theme.INSTANCE.applyDialog(this);
        }
        Theme.INSTANCE.applyNightTheme();
        super.onCreate(savedInstanceState);
        // Read after super.onCreate so onConfigurationChanged has a baseline to compare with.
        this.uiMode = getResources().getConfiguration().uiMode;
        // Below SDK 35 no inset listener is installed, and the app bar keeps its own padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View content = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(content, new AppBarInsetsListener(6, this));
        }
    }

    /**
     * Recorded on every call, so getThemeResId reports the most recent theme resource.
     */
    public void setTheme(int resId) {
        super.setTheme(resId);
        this.themeResId = resId;
    }

    public final void setThemeResId(int themeResId) {
        this.themeResId = themeResId;
    }

    public final void setUiMode(int uiMode) {
        this.uiMode = uiMode;
    }

    /**
     * Builds the snackbar with empty text, then puts the resolved string resource into its message
     * view.
     */
    public final Snackbar snackbar(int textRes) {
        Snackbar snackbar = snackbar("");
        CharSequence text = snackbar.getContext().getText(textRes);
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getMessageView().setText(text);
        return snackbar;
    }

    /**
     * Both snackbar overloads go through this hook, and the base version throws
     * NotImplementedError, so subclasses that call them must override it.
     */
    public Snackbar snackbarInternal(CharSequence text) {
        throw new NotImplementedError("An operation is not implemented.");
    }

    /**
     * Raises the message's line limit to ten so longer text can wrap.
     */
    public final Snackbar snackbar(CharSequence text) {
        Snackbar snackbar = snackbarInternal(text);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);
        return snackbar;
    }
}
