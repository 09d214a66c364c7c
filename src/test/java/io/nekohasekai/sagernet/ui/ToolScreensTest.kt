/*
 * Checks tool screens and several id-based dispatchers under Robolectric. The STUN test reaches
 * StunActivity from the network settings and has its request answered by a local UDP responder
 * thread. It then points the screen at a closed port to check the error text. The app-list test
 * installs a fake package, toggles it in and out of DataStore.individual and flips
 * DataStore.bypass. The last test calls ScreenClickListener, ScreenCallback and TextFieldListener
 * with several ids and checks the visible effect of each.
 */
package io.nekohasekai.sagernet.ui

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.ToolsTestSupport.host
import io.nekohasekai.sagernet.ui.ToolsTestSupport.waitUntil
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutAppsItemBinding
import io.nekohasekai.sagernet.ui.profile.TextFieldListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {

    /** Answers each binding request with the sender's address as XOR-MAPPED-ADDRESS. */
    private fun stunResponder(socket: DatagramSocket) = thread(isDaemon = true) {
        // This is the STUN magic cookie. The reply's port and address are XORed with it.
        val cookie = 0x2112A442
        while (true) {
            val packet = DatagramPacket(ByteArray(1500), 1500)
            // Closing the socket at the end of the test makes receive throw, which ends this
            // daemon thread.
            runCatching { socket.receive(packet) }.onFailure { return@thread }
            // The reply is 32 bytes. A 20-byte header holds type 0x0101, body length 12, the
            // cookie and the 12 transaction-id bytes copied from request offset 8. A 12-byte
            // attribute of length 8 follows, holding the IPv4 family, the port XORed with the
            // cookie's top 16 bits, and the 4-byte address XORed with the whole cookie.
            val response = ByteBuffer.allocate(32).putShort(0x0101).putShort(12).putInt(cookie)
                .put(packet.data, 8, 12).putShort(0x0020).putShort(8).putShort(1)
                .putShort((packet.port xor (cookie ushr 16)).toShort())
                .putInt(ByteBuffer.wrap(packet.address.address).int xor cookie)
            socket.send(DatagramPacket(response.array(), 32, packet.socketAddress))
        }
    }

    @Test
    fun stunTestShowsTheMappedAddressOrTheError() {
        val network = host(NetworkFragment())
        network.requireView().findViewById<View>(R.id.stunTest).performClick()
        val started = shadowOf(network.requireActivity()).nextStartedActivity
        assertEquals(StunActivity::class.java.name, started.component!!.className)

        // The activity is built from the exact intent the settings screen started, so the extras
        // it carries reach StunActivity.
        val activity = Robolectric.buildActivity(StunActivity::class.java, started).setup().get()
        val server = activity.findViewById<EditText>(R.id.stun_server)
        val result = activity.findViewById<TextView>(R.id.stun_result)
        val start = activity.findViewById<View>(R.id.stun_start)
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { socket ->
            stunResponder(socket)
            server.setText("127.0.0.1:${socket.localPort}")
            start.performClick()
            // The test treats the start button becoming enabled again as the end of the check,
            // after which the result text is final.
            waitUntil { start.isEnabled }
            // Only the prefix is compared, because the mapped port is whatever local port the
            // client happened to send from.
            assertTrue(result.text.toString(), result.text.startsWith(activity.getString(R.string.stun_mapped, "127.0.0.1:")))
        }
        // Binding and closing a socket leaves a loopback UDP port that nothing answers on.
        val closed = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        server.setText("127.0.0.1:$closed")
        start.performClick()
        waitUntil { start.isEnabled }
        assertEquals(activity.getString(R.string.stun_failed, "STUN server did not answer: 127.0.0.1:$closed"), result.text.toString())
    }

    @Test
    fun appSwitchChangesIndividualAndModeActionFlipsBypass() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; nonLocalizedLabel = "Browser" }
        })
        // One unrelated package is already chosen, so the test can confirm that toggling another
        // package keeps it. The list is separated by newlines, as the split below relies on.
        DataStore.individual = "org.example.mail"
        val network = host(NetworkFragment())
        network.findPreference<Preference>("appList")!!.performClick()
        val started = shadowOf(network.requireActivity()).nextStartedActivity
        val activity = Robolectric.buildActivity(AppListActivity::class.java, started).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.app_list)
        // Apps load in the background, so this waits until the adapter holds more than one item.
        waitUntil { list.adapter!!.itemCount > 1 }
        // Gives the list an explicit size so that its rows are bound as children and can be
        // searched.
        list.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        val row = (0 until list.childCount).map { LayoutAppsItemBinding.bind(list.getChildAt(it)) }
            .single { it.desc.text == "org.example.browser" }
        assertEquals("Browser", row.title.text.toString())
        assertFalse(row.itemcheck.isChecked)
        // Tapping the row body adds the package. Tapping the checkbox afterwards removes it again
        // and leaves the earlier entry untouched.
        row.content.performClick()
        assertEquals(setOf("org.example.mail", "org.example.browser"), DataStore.individual.split('\n').toSet())
        row.itemcheck.performClick()
        assertEquals("org.example.mail", DataStore.individual)

        val mode = activity.findViewById<Button>(R.id.bypass_mode)
        // Bypass starts false. Each click on the mode button flips it, and the button text follows
        // the new mode.
        assertFalse(DataStore.bypass)
        mode.performClick()
        assertTrue(DataStore.bypass)
        assertEquals(activity.getString(R.string.apps_mode_bypass), mode.text.toString())
        mode.performClick()
        assertFalse(DataStore.bypass)
    }

    @Test
    fun eachDispatcherIdReachesItsHandler() {
        val app = RuntimeEnvironment.getApplication()
        // The holder gets a bare view and has only its group set. Every listener id below is
        // paired with the receiver its handler takes, and the effect is checked right away.
        val holder = GroupFragment.GroupHolder(View(app)).apply { group = ProxyGroup(id = 7L) }
        ScreenClickListener(3, holder).onClick(null)
        assertEquals(7L, DataStore.selectedGroup)

        val route = host(RouteFragment())
        ScreenClickListener(5, route).onClick(null)
        // This id on the route screen opens the repository homepage as a view intent.
        assertEquals(SakuraRepository.homepage, shadowOf(route.requireActivity()).nextStartedActivity.dataString)

        val rule = RuleEntity(name = "ads", enabled = true)
        // The rule is saved first so that the handler finds a stored row. Afterwards that row must
        // be stored as disabled.
        rule.id = SagerDatabase.rulesDao.createRule(rule)
        val ruleHolder = RouteFragment.RuleAdapter.RuleHolder(View(app)).apply { this.rule = rule }
        ScreenClickListener(6, ruleHolder).onClick(null)
        assertFalse(SagerDatabase.rulesDao.allRules().single().enabled)

        val scanner = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        ScreenClickListener(7, scanner).onClick(null)
        assertTrue(scanner.isFinishing)

        // Id 0 returns the name of the NamedFragment it wraps. The ids in the loop below each
        // finish their activity.
        assertEquals("Groups", ScreenCallback(0, NamedFragment("Groups")).invoke())
        for ((id, type) in listOf(3 to AppManagerActivity::class.java, 5 to GroupSettingsActivity::class.java, 6 to RouteSettingsActivity::class.java)) {
            val activity = Robolectric.buildActivity(type).setup().get()
            ScreenCallback(id, activity).invoke()
            assertTrue(type.name, activity.isFinishing)
        }

        // Ids 0 to 3 must all behave the same way. Blank input is refused and the old text stays.
        // Other input is trimmed and written to the field by the listener itself, so it returns
        // false even though the text changes.
        for (id in 0..3) {
            val field = EditTextPreference(app).apply { text = "old" }
            val listener = TextFieldListener(field, id)
            assertFalse(listener.onPreferenceChange(field, "  "))
            assertEquals("old", field.text)
            assertFalse(listener.onPreferenceChange(field, " new.example.org "))
            assertEquals("new.example.org", field.text)
        }
    }
}
