/*
 * The routing screen's fragment. In its rule list the document row opens the project's page,
 * where the routing documentation is, and a rule row's switch turns its rule on or off and saves
 * it.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.nekohasekai.sagernet.database.RuleEntity;
import io.nekohasekai.sagernet.database.SagerDatabase;

public class RouteFragment extends ToolbarFragment {
    public abstract static class RuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public static class DocumentHolder extends RecyclerView.ViewHolder {
            public DocumentHolder(View view) {
                super(view);
            }

            public static void openHomepage(RouteFragment fragment, View view) {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SakuraRepository.homepage)));
            }
        }

        public static class RuleHolder extends RecyclerView.ViewHolder {
            public RuleEntity rule;

            public RuleHolder(View view) {
                super(view);
            }

            public static void toggleRule(RuleHolder holder, View view) {
                holder.rule.setEnabled(!holder.rule.getEnabled());
                SagerDatabase.Companion.getRulesDao().updateRule(holder.rule);
            }
        }
    }
}
