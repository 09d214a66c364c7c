/*
 * The Application. Its companion gives the rest of the app the application object, the system
 * services it uses, and the start, stop and reload of the proxy service. At start it places the
 * bundled dashboard panel (assets/yacd) in filesDir/yacd, where WebviewFragment serves it.
 */
package io.nekohasekai.sagernet

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.core.content.ContextCompat
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.bg.VpnService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.shortcut.ShortcutIntents
import moe.landaro.nb4a.utils.AssetPaths
import java.io.File

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.createNotificationChannel(
                NotificationChannel(
                    "connection-test",
                    getString(R.string.connection_test_channel),
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
        }
        ProfileManager.ensureDefaultGroup()
        ShortcutIntents.upgradePinnedShortcuts(this)
        val panel = File(filesDir, "yacd").apply { mkdirs() }
        for (name in assets.list("yacd").orEmpty()) {
            assets.open("yacd/$name").use { input ->
                AssetPaths.destination(panel, name).outputStream().use { input.copyTo(it) }
            }
        }
    }

    companion object {
        /** Broadcast (to this package) that asks the running service to stop. */
        const val ACTION_STOP_SERVICE = "io.nekohasekai.sagernet.action.STOP_SERVICE"

        /** Broadcast (to this package) that asks the running service to rebuild and restart its core. */
        const val ACTION_RELOAD_SERVICE = "io.nekohasekai.sagernet.action.RELOAD_SERVICE"

        @JvmStatic
        lateinit var application: SagerNet

        val connectivity: ConnectivityManager
            get() = application.getSystemService(ConnectivityManager::class.java)

        val notification: NotificationManager
            get() = application.getSystemService(NotificationManager::class.java)

        /** The network under the app's VPN, kept by the VPN service while it runs. */
        @Volatile
        var underlyingNetwork: Network? = null

        fun startService() {
            val service = if (DataStore.serviceMode == "vpn") VpnService::class.java else ProxyService::class.java
            ContextCompat.startForegroundService(application, Intent(application, service))
        }

        fun stopService() {
            application.sendBroadcast(Intent(ACTION_STOP_SERVICE).setPackage(application.packageName))
        }

        /** Reloads only when the service runs and profile id is the selected (running) one. */
        fun reloadService(id: Long) {
            if (DataStore.serviceState.started && DataStore.selectedProxy == id) {
                application.sendBroadcast(Intent(ACTION_RELOAD_SERVICE).setPackage(application.packageName))
            }
        }
    }
}
