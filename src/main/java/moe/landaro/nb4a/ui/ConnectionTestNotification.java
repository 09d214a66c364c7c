/*
 * Shows a progress notification for a connection test and removes it once the test is done. Every
 * call uses the same fixed id on the "connection-test" channel, so each update replaces the last
 * notification instead of adding another. Any failure while posting or cancelling is logged as a
 * warning and not passed on.
 */
package moe.landaro.nb4a.ui;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.sakurabox.client.R;

import io.nekohasekai.sagernet.SagerNet;
import io.nekohasekai.sagernet.ktx.Logs;

public final class ConnectionTestNotification {
    private final Context context;
    private final String title;
    private final String channelId = "connection-test";
    /**
     * The done call cancels this same id, so it removes exactly the notification that earlier
     * updates posted.
     */
    private final int notificationId = 1001;

    public ConnectionTestNotification(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public final Context getContext() {
        return context;
    }

    public final String getTitle() {
        return title;
    }

    public final void updateNotification(int current, int total, boolean done) {
        try {
            if (done) {
                SagerNet.Companion.getNotification().cancel(notificationId);
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setSmallIcon(R.drawable.ic_sakura_notification);
            builder.setContentTitle(title);
            // Without this flag, each progress step would sound or vibrate again.
            builder.setOnlyAlertOnce(true);
            builder.setContentText(current + " / " + total);
            builder.setProgress(total, current, false);
            SagerNet.Companion.getNotification().notify(notificationId, builder.build());
        } catch (Exception e) {
            Logs.INSTANCE.w(e);
        }
    }
}
