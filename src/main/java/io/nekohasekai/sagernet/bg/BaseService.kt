/*
 * The service state and the runner that ProxyService and VpnService share: start builds the
 * selected profile's config and starts the core inside one ServiceStartup job, stop cancels and
 * awaits that job before closing the core, reload does both for the newly selected profile. The
 * running service answers SagerNet's stop and reload broadcasts.
 */
package io.nekohasekai.sagernet.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.gson.JsonParser
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.ktx.Logs
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libcore.BoxInstance
import libcore.Libcore
import libcore.PlatformInterface
import moe.landaro.nb4a.net.LocalResolverImpl
import moe.landaro.nb4a.utils.ClashApiSecretStore

/**
 * Holds the state type and the listener set that both services share; the current state itself
 * lives in DataStore.serviceState, so any component can read it without a reference to the running
 * service.
 */
object BaseService {

    /**
     * started is true only for Connecting and Connected, connected only for Connected; Stopping
     * has neither flag, so callers that must treat it as busy check it by name, as TileService
     * does.
     */
    enum class State(val started: Boolean = false, val connected: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true, true),
        Stopping,
        Stopped,
    }

    /** Told of every state change, on the main thread; the tile follows the state here. */
    val stateListeners = CopyOnWriteArraySet<(State) -> Unit>()

    /**
     * The state is written before the listeners run, so a listener that reads
     * DataStore.serviceState sees the new value; the CopyOnWriteArraySet lets a listener remove
     * itself during this loop.
     */
    private fun changeState(state: State) {
        DataStore.serviceState = state
        for (listener in stateListeners) listener(state)
    }

    /**
     * platform opens the TUN when the config has a tun inbound (the VPN service); onClose runs
     * after the core is closed, to release what platform opened.
     */
    class Runner(
        private val service: Service,
        private val platform: PlatformInterface?,
        private val onClose: () -> Unit = {},
    ) {
        // SupervisorJob keeps a failing child from cancelling the scope, so later stop and reload
        // launches still run; Main.immediate runs a launched block at once when the caller is
        // already on the main thread.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Every start goes through this, so stop and reload can cancel and await the one in flight
        // with cancelAndJoin.
        private val startup = ServiceStartup(scope)

        // startCore assigns box on an IO thread, while closeCore and onDestroy read it elsewhere.
        @Volatile
        private var box: BoxInstance? = null
        // Set from the moment stop is called until its coroutine ends; while set, start commands
        // and reloads are ignored.
        private var stopping = false
        // Tracks registration, so the receiver is registered once per run and unregistered at most
        // once; unregistering a receiver that is not registered throws IllegalArgumentException.
        private var receiving = false

        // On API 33 and later it is registered as not exported, and SagerNet sends both actions
        // with setPackage, so these broadcasts come from this package.
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    SagerNet.ACTION_STOP_SERVICE -> stop()
                    SagerNet.ACTION_RELOAD_SERVICE -> reload()
                }
            }
        }

        // START_NOT_STICKY: a service the system kills is not recreated on its own.
        fun onStartCommand(): Int {
            // Started through startForegroundService, so it must enter the foreground every time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not add a second one.
                SagerNet.notification.createNotificationChannel(
                    NotificationChannel("service", service.getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW)
                )
            }
            // The notification id is always 1, so each start command replaces the same
            // notification.
            service.startForeground(
                1,
                NotificationCompat.Builder(service, "service")
                    .setSmallIcon(R.drawable.ic_service_active)
                    .setContentTitle(service.getString(R.string.app_name))
                    .setOngoing(true)
                    .build(),
            )
            // A start command during Connecting, Connected or a pending stop only refreshes the
            // notification; for example a second tap while Connecting starts no second core.
            val state = DataStore.serviceState
            if (!stopping && (state == State.Idle || state == State.Stopped)) {
                // The receiver stays registered across reloads until stop or onDestroy removes it.
                if (!receiving) {
                    val filter = IntentFilter(SagerNet.ACTION_STOP_SERVICE).apply { addAction(SagerNet.ACTION_RELOAD_SERVICE) }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        service.registerReceiver(receiver, filter)
                    }
                    receiving = true
                }
                // Called after registration, so a stop broadcast sent while the core is starting
                // is heard.
                start()
            }
            return Service.START_NOT_STICKY
        }

        private fun start() {
            // Set synchronously, before the job is launched, so a repeated start command already
            // sees Connecting.
            changeState(State.Connecting)
            startup.launch {
                try {
                    // Connected is reported only after startCore returns without throwing.
                    withContext(Dispatchers.IO) { startCore() }
                    changeState(State.Connected)
                } catch (e: CancellationException) {
                    // Cancellation by stop or reload is passed on, so the job ends as cancelled
                    // and does not call stop itself.
                    throw e
                } catch (e: Exception) {
                    // Any other failure, such as no selected profile, a config that fails to build
                    // or a TUN the system refuses, ends in stop, so the state goes to Stopping and
                    // then Stopped.
                    Logs.w(e)
                    stop()
                }
            }
        }

        private fun startCore() {
            // A selectedProxy of 0, or the id of a deleted profile, makes getById return null and
            // the start fails here.
            val proxy = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)
                ?: error("No profile selected")
            val config = buildConfig(proxy).config
            // Set before the instance is created, so the core can call openTun while it starts;
            // null in proxy mode.
            Libcore.setPlatformInterface(platform)
            val instance = Libcore.newSingBoxInstance(config, LocalResolverImpl)
            // Assigned before start, so a later closeCore also closes an instance whose start
            // threw.
            box = instance
            instance.start()
            if (DataStore.enableClashAPI) {
                // The controller and secret are read back from the built config; when it has no
                // experimental.clash_api object, startCore returns here and the secret store is
                // left as it was.
                val api = JsonParser.parseString(config).asJsonObject
                    .getAsJsonObject("experimental")?.getAsJsonObject("clash_api") ?: return
                ClashApiSecretStore(service.filesDir)
                    .activate(api.get("external_controller")?.asString, api.get("secret")?.asString)
            }
        }

        // onClose runs even when box is null, and only after the core is closed, so the VPN's TUN
        // descriptor outlives the core that uses it.
        private fun closeCore() {
            box?.close()
            box = null
            onClose()
        }

        fun stop() {
            // stop can come from the broadcast, onRevoke and a failed start; only the first call
            // launches the stop coroutine.
            if (stopping) return
            stopping = true
            scope.launch {
                changeState(State.Stopping)
                // Waits for a start in flight to end, so closeCore cannot run while startCore is
                // still assigning box.
                startup.cancelAndJoin()
                closeCore()
                if (receiving) {
                    service.unregisterReceiver(receiver)
                    receiving = false
                }
                changeState(State.Stopped)
                // Cleared before stopSelf, so a start command that arrives later can start this
                // runner again.
                stopping = false
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
                service.stopSelf()
            }
        }

        // startCore reads the selected profile again, so the restart picks up the new selection.
        private fun reload() {
            if (stopping) return
            scope.launch {
                startup.cancelAndJoin()
                // A reload that waited behind another one finds the newer start running.
                if (stopping || startup.job != null) return@launch
                // The old core is closed before the new start, so two instances never run at once;
                // the state passes from Connected to Connecting.
                closeCore()
                start()
            }
        }

        /** The system destroys the service: release the core without waiting. */
        fun onDestroy() {
            // Read before scope.cancel, which drops a pending stop coroutine; whatever that
            // coroutine would have closed is closed here instead.
            val active = box != null || startup.job != null || stopping
            scope.cancel()
            if (receiving) service.unregisterReceiver(receiver)
            receiving = false
            // Clears the interface this service set, so the core holds no reference to a destroyed
            // VpnService.
            if (platform != null) Libcore.setPlatformInterface(null)
            // An idle runner leaves the state alone; otherwise the state becomes Stopped, so
            // listeners do not remain at Connected.
            if (active) {
                closeCore()
                changeState(State.Stopped)
            }
        }
    }
}
