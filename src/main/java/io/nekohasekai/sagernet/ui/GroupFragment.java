/*
 * The groups screen's fragment. Its holder keeps the group it shows; the context menu's select
 * action makes that group the selected one.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.ProxyGroup;

public class GroupFragment extends ToolbarFragment {
    public static class GroupHolder extends RecyclerView.ViewHolder {
        public ProxyGroup group;

        public GroupHolder(View view) {
            super(view);
        }

        public static void selectGroup(GroupHolder holder, View view) {
            DataStore.INSTANCE.setSelectedGroup(holder.group.getId());
        }
    }
}
