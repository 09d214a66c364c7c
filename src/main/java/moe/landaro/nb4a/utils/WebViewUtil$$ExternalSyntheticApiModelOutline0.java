/*
 * Static helpers that build the tile service's idle, busy and active icons from drawable
 * resources, and that pass 0 (Layout.BREAK_STRATEGY_SIMPLE) to setBreakStrategy on a TextView.
 */
package moe.landaro.nb4a.utils;

import android.graphics.drawable.Icon;
import android.widget.TextView;

import app.sakurabox.client.R;

import io.nekohasekai.sagernet.bg.TileService;

public abstract /* synthetic */ class WebViewUtil$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Icon m$1(TileService tileService) {
        return Icon.createWithResource(tileService, R.drawable.ic_service_idle);
    }

    public static /* synthetic */ Icon m$2(TileService tileService) {
        return Icon.createWithResource(tileService, R.drawable.ic_service_busy);
    }

    public static /* synthetic */ Icon m(TileService tileService) {
        return Icon.createWithResource(tileService, R.drawable.ic_service_active);
    }

    public static /* synthetic */ void m(TextView textView) {
        textView.setBreakStrategy(0);
    }
}
