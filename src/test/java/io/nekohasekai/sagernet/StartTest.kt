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
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.ui.ConfigurationFragment
import io.nekohasekai.sagernet.ui.MainActivity
import io.nekohasekai.sagernet.ui.WebviewFragment
import moe.landaro.nb4a.utils.ClashApiSecretStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Starts the app as Android does and prints what the main screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        ProfileManager.createProfile(DataStore.selectedGroup, SOCKSBean().apply {
            name = "Loopback SOCKS"
            initializeDefaultValues()
        })
        val activity = launch()
        val binding = activity.binding
        val texts = visibleTexts(binding.fragmentHolder)
        println("Toolbar title: ${activity.findViewById<Toolbar>(R.id.toolbar)!!.title}")
        println("Configuration list: $texts")
        println("Service button: ${binding.fab.contentDescription}; status: ${binding.status.text}")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) is ConfigurationFragment)
        assertTrue("Loopback SOCKS" in texts)
        assertEquals("Not connected", binding.status.text.toString())
        assertEquals("Connect", binding.fab.contentDescription.toString())

        DataStore.serviceMode = "proxy"
        binding.fab.performClick()
        assertEquals(ProxyService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
    }

    @Test
    fun navigationButtonOpensDrawer() {
        val activity = launch()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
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
        assertEquals(10, text.maxLines)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun dashboardLoadsBootstrapWhenConnectedAndNoticeWhenNot() {
        DataStore.yacdURL = "http://127.0.0.1:9090/ui"
        val activity = launch()
        activity.binding.navView.menu.performIdentifierAction(R.id.nav_dashboard, 0)
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as WebviewFragment
        val web = shadowOf(fragment.mWebView)
        assertNull(web.lastLoadDataWithBaseURL.baseUrl)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("Start the connection"))

        ClashApiSecretStore(activity.filesDir).activate("127.0.0.1:9090", "test-secret")
        val origin = DataStore.activeClashApi().panelOrigin
        File(activity.filesDir, "yacd").mkdirs()
        File(activity.filesDir, "yacd/index.html").writeText("panel")
        File(activity.filesDir, "outside.html").writeText("private")
        DataStore.serviceState = BaseService.State.Connected
        try {
            fragment.refreshPanel()
            val page = web.lastLoadDataWithBaseURL
            assertEquals("$origin/ui/", page.baseUrl)
            assertTrue(page.data.contains("\"test-secret\""))
            val served = web.webViewClient.shouldInterceptRequest(fragment.mWebView, request("$origin/ui/"))!!
            assertEquals(200, served.statusCode)
            assertEquals("panel", served.data.reader().readText())
            val outside = web.webViewClient.shouldInterceptRequest(fragment.mWebView, request("$origin/ui/../outside.html"))!!
            assertEquals(404, outside.statusCode)
        } finally {
            DataStore.serviceState = BaseService.State.Idle
        }
    }
}
