/*
 * Routes a click to one of several screen handlers, chosen by classId, passing the target cast to
 * that handler's type along with the clicked view. One listener class serves StunActivity,
 * AboutFragment, AppListActivity and other screens. Whoever creates it must pair each id with a
 * target of the type its branch casts to; otherwise onClick throws ClassCastException.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

public final class ScreenClickListener implements View.OnClickListener {
    public final int classId;
    public final Object target;

    public ScreenClickListener(int id, Object target) {
        this.classId = id;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 7 each select a fixed handler. Any other id, including a negative one, falls
        // through to the ToolbarFragment handler, so an unknown id needs a ToolbarFragment target.
        switch (this.classId) {
            case 0:
                StunActivity.startTest((StunActivity) this.target, view);
                return;
            case 1:
                AboutFragment.openRelease((AboutFragment) this.target, view);
                return;
            case 2:
                AppListActivity.flipMode((AppListActivity) this.target, view);
                return;
            case 3:
                GroupFragment.GroupHolder.selectGroup((GroupFragment.GroupHolder) this.target, view);
                return;
            case 4:
                NetworkFragment.openStunTest((NetworkFragment) this.target, view);
                return;
            case 5:
                RouteFragment.RuleAdapter.DocumentHolder.openHomepage((RouteFragment) this.target, view);
                return;
            case 6:
                RouteFragment.RuleAdapter.RuleHolder.toggleRule((RouteFragment.RuleAdapter.RuleHolder) this.target, view);
                return;
            case 7:
                ScannerActivity.close((ScannerActivity) this.target, view);
                return;
            default:
                ToolbarFragment.onNavigationClick((ToolbarFragment) this.target, view);
                return;
        }
    }
}
