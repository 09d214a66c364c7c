/*
 * Static helpers that build the tile service's idle, busy and active icons from drawable
 * resources, and that give a TextView the simple break strategy.
 */
package moe.landaro.nb4a.utils;

import android.graphics.drawable.Icon;
import android.text.Layout;
import android.widget.TextView;

import app.sakurabox.client.R;

import io.nekohasekai.sagernet.bg.TileService;

public abstract class TileIcons {
    public static Icon idle(TileService tileService) {
        return Icon.createWithResource(tileService, R.drawable.ic_service_idle);
    }

    public static Icon busy(TileService tileService) {
        return Icon.createWithResource(tileService, R.drawable.ic_service_busy);
    }

    public static Icon active(TileService tileService) {
        return Icon.createWithResource(tileService, R.drawable.ic_service_active);
    }

    public static void setSimpleBreakStrategy(TextView textView) {
        textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    }
}
