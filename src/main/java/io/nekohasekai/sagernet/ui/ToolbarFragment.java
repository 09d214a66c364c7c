/*
 * Fragment base that binds the layout's R.id.toolbar after view creation and gives it a navigation
 * icon and click listener. openStartDrawer opens the start drawer of the drawer layout of the
 * host MainActivity.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import io.nekohasekai.sagernet.R;

public class ToolbarFragment extends Fragment {
    public Toolbar toolbar;

    public ToolbarFragment() {}

    public ToolbarFragment(int contentLayoutId) {
        super(contentLayoutId);
    }

    public static void onNavigationClick(ToolbarFragment fragment, View view) {
        openStartDrawer(fragment, view);
    }

    /**
     * getActivity is cast to MainActivity, so this throws ClassCastException when the fragment is
     * hosted by any other activity.
     */
    private static final void openStartDrawer(ToolbarFragment fragment, View view) {
        ((MainActivity) fragment.getActivity()).getBinding().drawerLayout.openDrawer(GravityCompat.START);
    }

    public final Toolbar getToolbar() {
        return this.toolbar;
    }

    /**
     * Both hooks return false by default, for subclasses to override.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain R.id.toolbar; otherwise getToolbar returns null and the next
        // line throws NullPointerException.
        setToolbar(view.findViewById(R.id.toolbar));
        getToolbar().setNavigationIcon(R.drawable.ic_navigation_menu);
        getToolbar().setNavigationContentDescription(R.string.open_navigation);
        getToolbar().setNavigationOnClickListener(new ScreenClickListener(8, this));
    }

    public final void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }
}
