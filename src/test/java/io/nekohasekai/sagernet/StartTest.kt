/*
 * Robolectric tests that launch MainActivity and check what the main screen, the drawer, a
 * snackbar and the dashboard show. A test selects a SOCKS profile where it needs one, builds the
 * activity through its lifecycle and drains the main looper with idle before it reads views.
 * connect presses the service button, runs the ProxyService that the app asked Android to start
 * and idles until DataStore reports a connected state. Every service built this way is kept in
 * services, destroyed after the test, and the stored service state is set back to Idle.
 */
package io.nekohasekai.sagernet

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.preference.SwitchPreferenceCompat
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.NetworkFragment
import io.nekohasekai.sagernet.ui.WebviewFragment
import io.nekohasekai.sagernet.widget.ServiceButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/** Starts the app as Android does and prints what the main screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Services built by connect; stopServices destroys them so that none keeps running into the
     * next test.
     */
    private val services = ArrayList<ServiceController<*>>()

    @After
    fun stopServices() {
        services.forEach { it.destroy() }
        // Resetting the stored state means a later test does not begin from the Connected state
        // that this one left behind.
        DataStore.serviceState = BaseService.State.Idle
    }

    /**
     * idleFor advances Robolectric's clock by one second and runs the main-looper tasks that fall
     * due in it, including delayed posts, not only the ones already queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * setup drives the activity through create, start and resume to visible, and the following
     * idle lets posted fragment and view work finish.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * Walks the tree depth first and collects non-blank TextView texts in child order. A subtree
     * that is not shown is skipped whole, so hidden rows and labels never appear in the list.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun selectProfile() {
        // The SOCKS bean takes all its settings from initializeDefaultValues apart from the name.
        // The new profile goes into the selected group, and its id becomes the selected proxy.
        DataStore.selectedProxy = ProfileManager.createProfile(DataStore.selectedGroup, SOCKSBean().apply {
            name = "Loopback SOCKS"
            initializeDefaultValues()
        }).id
    }

    /** Presses Connect in proxy mode and runs the service that the app asks for until it is connected. */
    private fun connect(activity: MainActivity) {
        // Proxy mode makes the app ask for ProxyService, which the next assertion checks.
        DataStore.serviceMode = "proxy"
        activity.binding.fab.performClick()
        // Robolectric records started services but does not run them, so the recorded intent is
        // taken here and the service is built and started with it.
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(ProxyService::class.java.name, intent.component?.className)
        services += Robolectric.buildService(ProxyService::class.java, intent).create().startCommand(0, 1)
        // A ten-second wall-clock limit; the assertion message shows the state the service was
        // stuck in if the limit passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!DataStore.serviceState.connected) {
            assertTrue("still ${DataStore.serviceState}", System.currentTimeMillis() < deadline)
            idle()
        }
        // One more idle lets UI updates posted after the state change run before the caller reads
        // the views.
        idle()
    }

    /** The button shows its state by the colour of its untinted icon and by its word. */
    private fun assertServiceButton(button: ServiceButton, icon: Int, word: String) {
        // createdFromResId tells which drawable built the icon; a null tint means the colour comes
        // from that drawable alone.
        assertEquals(icon, shadowOf(button.icon).createdFromResId)
        assertNull(button.iconTint)
        assertEquals(word, button.text.toString())
        assertEquals(word, button.contentDescription.toString())
    }

    @Test
    fun start() {
        selectProfile()
        val activity = launch()
        val binding = activity.binding
        val texts = visibleTexts(binding.fragmentHolder)
        println("Toolbar title: ${activity.findViewById<Toolbar>(R.id.toolbar)!!.title}")
        println("Configuration list: $texts")
        println("Service button: ${binding.fab.contentDescription}; status: ${binding.status.text}")
        // The start screen must be ConfigurationFragment, whose list holds the profile made by
        // selectProfile.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) is ConfigurationFragment)
        assertTrue("Loopback SOCKS" in texts)
        assertEquals("Not connected", binding.status.text.toString())
        assertServiceButton(binding.fab, R.drawable.ic_service_idle, "Connect")

        // Connecting must switch the status text to Connected and the button to the active icon
        // with Stop.
        connect(activity)
        assertEquals("Connected", binding.status.text.toString())
        assertServiceButton(binding.fab, R.drawable.ic_service_active, "Stop")
    }

    @Test
    fun navigationButtonOpensDrawer() {
        val activity = launch()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        // The navigation button is found as the toolbar's first ImageButton child.
        val navigation = (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }
        assertEquals("Open navigation", navigation.contentDescription.toString())
        navigation.performClick()
        idle()
        // Nothing draws under Robolectric, so the drawer's slide is stepped here as a frame would.
        activity.binding.drawerLayout.computeScroll()
        idle()
        assertTrue(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun snackbarShowsResourceTextOnTenLines() {
        val snackbar = launch().snackbar(R.string.menu_dashboard)
        snackbar.show()
        idle()
        val text = snackbar.view.findViewById<TextView>(R.id.snackbar_text)!!
        assertEquals("Dashboard", text.text.toString())
        // The snackbar text is given ten lines instead of the default limit.
        assertEquals(10, text.maxLines)
    }

    /**
     * A minimal request in which only the URL varies and every other value is fixed.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun dashboardServesShippedPanelOnceClashApiIsOnAndConnected() {
        selectProfile()
        val activity = launch()
        val menu = activity.binding.navView.menu
        menu.performIdentifierAction(R.id.nav_dashboard, 0)
        idle()
        var web = shadowOf((activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as WebviewFragment).mWebView)
        // Before any connection the dashboard loads inline data without a base URL, and that data
        // asks the user to start the connection.
        assertNull(web.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("Start the connection"))

        menu.performIdentifierAction(R.id.nav_network, 0)
        idle()
        val network = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as NetworkFragment
        // Clicking the switch toggles the preference, which writes enableClashAPI.
        network.findPreference<SwitchPreferenceCompat>("enableClashAPI")!!.performClick()
        assertTrue(DataStore.enableClashAPI)
        connect(activity)

        menu.performIdentifierAction(R.id.nav_dashboard, 0)
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as WebviewFragment
        web = shadowOf(fragment.mWebView)
        val credentials = DataStore.activeClashApi()
        val origin = credentials.panelOrigin
        val page = web.lastLoadDataWithBaseURL
        assertEquals("$origin/ui/", page.baseUrl)
        // The secret must be embedded in the page as a quoted string.
        assertTrue(page.data.contains("\"${credentials.secret}\""))
        val served = web.webViewClient.shouldInterceptRequest(fragment.mWebView, request("$origin/ui/"))!!
        assertEquals(200, served.statusCode)
        assertTrue(served.data.reader().readText().contains("Stand-in panel"))
        // A file placed directly in filesDir, outside the panel path; the 404 below shows that a
        // ".." segment does not reach it.
        File(activity.filesDir, "outside.html").writeText("private")
        val outside = web.webViewClient.shouldInterceptRequest(fragment.mWebView, request("$origin/ui/../outside.html"))!!
        assertEquals(404, outside.statusCode)
    }
}
