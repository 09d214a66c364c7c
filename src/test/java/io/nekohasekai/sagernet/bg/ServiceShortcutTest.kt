/*
 * Robolectric tests that drive the quick enable and disable shortcuts, the trusted shortcut
 * activity, the quick-settings tile and VpnService through the app, as Android would. Each test
 * starts from Idle in proxy mode, and one registered listener records every service state into
 * states. runStartedService takes the intent the app passed to startService, builds ProxyService
 * or VpnService from it and waits for Connected. Every service built is destroyed after the test,
 * and a fake VPN manager lets VpnService establish a tunnel whose settings can be read back.
 */
package io.nekohasekai.sagernet.bg

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.IVpnManager
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.service.quicksettings.Tile
import com.android.internal.net.VpnConfig
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.shortcut.ShortcutIntents
import io.nekohasekai.sagernet.ui.QuickDisableShortcut
import io.nekohasekai.sagernet.ui.QuickEnableShortcut
import io.nekohasekai.sagernet.ui.TrustedShortcutActivity
import moe.landaro.nb4a.proxy.config.ConfigBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ServiceShortcutTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every state the service reports, in order; tests clear it to check only the transitions that
     * one step causes.
     */
    private val states = ArrayList<BaseService.State>()
    private val services = ArrayList<ServiceController<*>>()

    @Before
    fun reset() {
        DataStore.serviceState = BaseService.State.Idle
        DataStore.serviceMode = "proxy"
        BaseService.stateListeners.clear()
        // The listeners are cleared first, so that exactly one recorder is attached and states
        // holds no entries from an earlier test.
        BaseService.stateListeners += { states += it }
    }

    /** Destroyed as Android would, so no running service or VPN state leaks into later tests. */
    @After
    fun destroyServices() = services.forEach { it.destroy() }

    private fun profile(name: String) = ProfileManager.createProfile(DataStore.selectedGroup, SOCKSBean().apply {
        this.name = name
        serverAddress = "127.0.0.1"
        serverPort = 1080
    }).id

    /**
     * Runs only the main-looper tasks that are due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(state: BaseService.State) {
        val deadline = System.currentTimeMillis() + 10_000
        while (DataStore.serviceState != state) {
            assertTrue("still ${DataStore.serviceState}", System.currentTimeMillis() < deadline)
            idle()
            // The real sleep gives background threads time to post their state changes, which the
            // next idle then runs.
            Thread.sleep(10)
        }
    }

    /** Creates and starts the service that the app asked Android to start, as Android would. */
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        // The class is chosen from the intent's component, so one helper serves both the proxy and
        // the VPN mode.
        val service = if (intent.component!!.className == VpnService::class.java.name) VpnService::class.java else ProxyService::class.java
        services += Robolectric.buildService(service, intent).create().startCommand(0, 1)
        await(BaseService.State.Connected)
    }

    private fun runTrusted(intent: Intent) {
        Robolectric.buildActivity(TrustedShortcutActivity::class.java, intent).setup()
        idle()
    }

    @Test
    fun enableShortcutAllowedStartsSelectedProfileAndProfileShortcutSwitches() {
        val first = profile("first")
        DataStore.selectedProxy = first
        val prompt = Robolectric.buildActivity(QuickEnableShortcut::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The window manager gives the shown dialog focus.
        Shadow.extract<ShadowViewRootImpl>(dialog.window!!.decorView.parent).callWindowFocusChanged(true)
        idle()
        // The positive button must start TrustedShortcutActivity and finish the prompt, which the
        // next lines assert.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val trusted = shadowOf(prompt.get()).nextStartedActivity
        assertEquals(TrustedShortcutActivity::class.java.name, trusted.component!!.className)
        assertTrue(prompt.get().isFinishing)

        runTrusted(trusted)
        runStartedService()
        assertEquals(first, DataStore.selectedProxy)

        // A profile that does not exist changes nothing.
        states.clear()
        // An id with no profile behind it is dropped: the selection stays the same and no state is
        // reported.
        runTrusted(ShortcutIntents.profile(app, 9999))
        assertEquals(first, DataStore.selectedProxy)
        assertEquals(emptyList<BaseService.State>(), states)

        // Another profile while running is selected and the running service reloads it.
        val second = profile("second")
        // Switching to another profile while connected reloads the running service, seen as
        // Connecting then Connected, and starts no new service.
        runTrusted(ShortcutIntents.profile(app, second))
        await(BaseService.State.Connected)
        assertEquals(second, DataStore.selectedProxy)
        assertEquals(listOf(BaseService.State.Connecting, BaseService.State.Connected), states)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pausedPromptIsCancelled() {
        val prompt = Robolectric.buildActivity(QuickDisableShortcut::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        Shadow.extract<ShadowViewRootImpl>(dialog.window!!.decorView.parent).callWindowFocusChanged(true)
        // Pausing the prompt before the click means the confirm starts nothing, yet the prompt
        // still finishes.
        prompt.pause()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertNull(shadowOf(prompt.get()).nextStartedActivity)
        assertTrue(prompt.get().isFinishing)
    }

    @Test
    fun tileStartsAndStops() {
        DataStore.selectedProxy = profile("tile")
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        // The tile shows inactive while idle, active once the service it started is connected, and
        // inactive again after a second click stops it.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        runStartedService()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        await(BaseService.State.Stopped)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertFalse(DataStore.serviceState.started)
    }

    @Test
    fun vpnServiceRoutesAroundExcludedRange() {
        var established: VpnConfig? = null
        // A dynamic proxy stands in for the VPN manager. establishVpn records the VpnConfig and
        // returns a descriptor on a cache file to act as the tun device, and every other call
        // returns null.
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVpnManager::class.java)) { _, method, args ->
            if (method.name != "establishVpn") return@newProxyInstance null
            established = args[0] as VpnConfig
            ParcelFileDescriptor.open(File(app.cacheDir, "tun"), ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        } as IVpnManager
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager::class.java, manager)
        DataStore.serviceMode = "vpn"
        DataStore.selectedProxy = ProfileManager.createProfile(DataStore.selectedGroup, ConfigBean().apply {
            type = 0
            config = """{"inbounds":[{"type":"tun","tag":"tun-in","address":["172.19.0.1/30"],"mtu":1500,
                "auto_route":true,"route_exclude_address":["128.0.0.0/2"]}],
                "outbounds":[{"type":"direct","tag":"direct"}]}"""
        }).id

        SagerNet.startService()
        runStartedService()
        val config = established!!
        assertEquals(1500, config.mtu)
        assertEquals(listOf("0.0.0.0/1", "192.0.0.0/2"), config.routes.map { "${it.destination}" })
        assertEquals(listOf("172.19.0.2"), config.dnsServers)
        // A connected VPN must leave its service recorded in DataStore.
        assertTrue(DataStore.vpnService != null)
    }
}
