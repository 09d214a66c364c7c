/*
 * Drives the profile list screen under Robolectric against the app's real database. Profiles are
 * put into the selected group through ProfileManager, and MainActivity is started so that the
 * ConfigurationFragment in its fragment holder loads them. The tests then call toolbar menu
 * actions directly and read back either the names in the laid-out rows or the stored profile rows.
 * The main looper is paused under Robolectric, so the helpers idle it or step it one task at a
 * time before checking results. Import tests answer the real file-picker intent with a file URI
 * and read the snackbar text that follows.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Android's per-network resolver is not on the JVM; loopback names resolve as usual. */
@Implements(Network::class)
class ResolvingNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

/**
 * Every test in this class runs with ResolvingNetworkShadow in place, so any getAllByName call on
 * a Network returns the JVM's own resolution.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ResolvingNetworkShadow::class])
class ConfigurationFragmentTest {

    /**
     * Sets the name and port on the bean before initializeDefaultValues, then stores it in
     * DataStore.selectedGroup. It returns the created profile so that tests can change its status
     * or ping, or look it up by id.
     */
    private fun add(name: String, port: Int = 1080, bean: AbstractBean = SOCKSBean()) =
        ProfileManager.createProfile(DataStore.selectedGroup, bean.apply {
            this.name = name
            serverPort = port
            initializeDefaultValues()
        })

    private fun launch(): ConfigurationFragment {
        // setup() takes the activity through create, start and resume. The idle afterwards runs
        // posted work, so the fragment is attached and its list is loaded before any test reads
        // it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as ConfigurationFragment
    }

    private fun shown(fragment: ConfigurationFragment): List<String> {
        // Updates from a menu action or a change in search text are posted to the main looper, so
        // they are run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.profile_list)
        // Robolectric does not lay views out by itself, so the list gets an explicit 1000 by 5000
        // pixel size. The tall height lets every row of these short lists bind as a child, so
        // childCount equals the number of rows shown, in display order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.profile_name).text.toString()
        }
    }

    /**
     * Calls the fragment's menu handler directly with the toolbar item, so no click handling on
     * the toolbar is involved.
     */
    private fun menu(fragment: ConfigurationFragment, id: Int) =
        fragment.onMenuItemClick(fragment.toolbar.menu.findItem(id))

    /** One main-thread task at a time, so a message shown only briefly is still seen. */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // When nothing is queued, the sleep gives background threads time to post work.
            // Otherwise exactly one task runs and the condition is checked again.
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
    }

    private fun profiles() = SagerDatabase.proxyDao.getByGroup(DataStore.selectedGroup)

    @Test
    fun listSearchesAndSorts() {
        // Osaka is a VLESS profile with ping 80 and Berlin is a SOCKS profile with ping 20. Both
        // have status 1, the value the TCP ping test expects for a reachable server. Austin is a
        // VMess profile left untested.
        add("Osaka", bean = VMessBean().apply { isVLESS = true }).also {
            ProfileManager.updateProfile(it.copy(status = 1, ping = 80))
        }
        add("Berlin").also { ProfileManager.updateProfile(it.copy(status = 1, ping = 20)) }
        add("Austin", bean = VMessBean())
        val fragment = launch()
        // With no sort chosen, rows appear in insertion order.
        assertEquals(listOf("Osaka", "Berlin", "Austin"), shown(fragment))

        menu(fragment, R.id.action_search)
        // None of the names contains "vless", so the single hit can only come from Osaka being a
        // VLESS profile.
        fragment.requireView().findViewById<EditText>(R.id.search_box).setText("vless")
        assertEquals(listOf("Osaka"), shown(fragment))
        // The second click on search closes it, and the sort checks below expect all three rows
        // again.
        menu(fragment, R.id.action_search)

        menu(fragment, R.id.action_sort_name)
        assertEquals(listOf("Austin", "Berlin", "Osaka"), shown(fragment))
        menu(fragment, R.id.action_sort_ping)
        // Sorted by ping, 20 comes before 80, and Austin, which was never tested, comes last.
        assertEquals(listOf("Berlin", "Osaka", "Austin"), shown(fragment))
    }

    @Test
    fun tcpPingStoresResultsAndRemovesNotification() {
        // Fakes an active Wi-Fi network with the internet and not-VPN capabilities and empty link
        // properties.
        val connectivity = shadowOf(SagerNet.connectivity)
        val wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        })
        connectivity.setLinkProperties(wifi, LinkProperties())
        // Binding a socket and closing it at once yields a loopback port with nothing listening,
        // so connecting to it fails.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val open = add("open", server.localPort)
            val closed = add("closed", closedPort)
            val fragment = launch()
            menu(fragment, R.id.action_tcp_ping)
            // Waits until no profile is left at status 0 and every notification posted during the
            // run has been removed.
            waitUntil { profiles().none { it.status == 0 } && shadowOf(SagerNet.notification).size() == 0 }
            val reachable = SagerDatabase.proxyDao.getById(open.id)!!
            // The stored error text serves as the assertion message, so a failure shows why the
            // open port was not reached.
            assertEquals(reachable.error, 1, reachable.status)
            assertTrue(reachable.ping >= 0)
            val failed = SagerDatabase.proxyDao.getById(closed.id)!!
            assertEquals(2, failed.status)
            assertTrue(failed.error!!.isNotEmpty())
        }
    }

    /** Picks the file through the import menu, then returns the message the screen shows. */
    private fun import(file: File): String {
        val fragment = launch()
        val activity = fragment.requireActivity()
        menu(fragment, R.id.action_import_file)
        // The import action must start a content picker for a result. This call takes that intent
        // so the test can answer it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Feeds the file back as a file URI, the way a picker returns its choice.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        var text: TextView? = null
        // The helper steps the looper one task at a time, so the snackbar is caught even if it is
        // shown only briefly.
        waitUntil {
            text = activity.window.decorView.findViewById(R.id.snackbar_text)
            text != null
        }
        return text!!.text.toString()
    }

    /**
     * Writes each map entry as a ZIP entry whose path is the key and whose UTF-8 text is the
     * value, then closes the stream so the temporary file is complete.
     */
    private fun zip(name: String, entries: Map<String, String>) = File.createTempFile(name, ".zip").also {
        ZipOutputStream(it.outputStream()).use { zip ->
            entries.forEach { (entry, text) ->
                zip.putNextEntry(ZipEntry(entry))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
    }

    @Test
    fun importZipAddsProfilesWithDistinctNames() {
        val endpoints = """{"endpoints":[{"type":"wireguard","tag":"wg"}]}"""
        // Both entries have the same content and the same tag but sit in different folders. The
        // import must still give the two profiles different display names.
        val message = import(zip("configs", mapOf("a/one.json" to endpoints, "b/two.json" to endpoints)))
        val names = profiles().map { it.displayName() }
        assertEquals(2, names.size)
        assertNotEquals(names[0], names[1])
        assertEquals("Imported 2 profiles", message)
        // A plain JSON file is accepted as well, and a single profile gets the singular wording.
        assertEquals("Imported 1 profile", import(File.createTempFile("one", ".json").apply { writeText(endpoints) }))
    }

    @Test
    fun importRefusesFilesOverTheLimits() {
        // The range 0..1024 makes 1025 entries, one more than the limit the message names.
        val entries = (0..1024).associate { "$it.json" to "{}" }
        assertEquals("ZIP exceeds 1024 entry limit", import(zip("many", entries)))
        val text = File.createTempFile("big", ".json")
        text.outputStream().buffered().use { out ->
            repeat(32 * 1024) { out.write(ByteArray(1024) { ' '.code.toByte() }) }
            out.write('x'.code)
        }
        assertEquals("Configuration input exceeds size limit", import(text))
        // Neither refused import left a profile behind.
        assertTrue(profiles().isEmpty())
    }
}
