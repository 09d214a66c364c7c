/*
 * Tests the per-profile JSON menu, the JSON editor and the profile settings screen against the
 * real database, reading the stored bean back after each action. The editor is ConfigEditActivity,
 * opened with a profile id and a NodeJson mode and saved through its first menu item. The menu's
 * popup lives in its own window, so it is found by searching every window root for a ListView.
 * Settings tests drive preferences through their change listeners, then save through the menu and
 * check both the visible fields and the stored protocol options.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.google.gson.JsonObject
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.ConnectionSecurity
import io.nekohasekai.sagernet.fmt.MtlsOptions
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import io.nekohasekai.sagernet.fmt.v2ray.VMessBean
import io.nekohasekai.sagernet.ui.ToolsTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileEditorsTest {

    private val app get() = SagerNet.application
    /**
     * This is a getter, so each use queries the groups again. The first group of type 0 is the one
     * these tests call local.
     */
    private val local get() = SagerDatabase.groupDao.allGroups().first { it.type == 0 }.id
    private val outbound = """{"type":"socks","server":"127.0.0.1","server_port":1081}"""

    /**
     * Returns only the new profile's id, and every test reads the bean fresh from the database by
     * that id.
     */
    private fun add(bean: AbstractBean, group: Long = local) = ProfileManager.createProfile(group, bean.apply {
        serverAddress = "127.0.0.1"
        serverPort = 1080
    }).id

    /**
     * Creates a VLESS profile with tls security. The options string becomes protocolOptionsJson
     * and is empty by default.
     */
    private fun vless(options: String = "") = add(VMessBean().apply {
        isVLESS = true
        uuid = "b831381d-6324-4d53-ad4f-8cda48b30811"
        security = "tls"
        protocolOptionsJson = options
    })

    private fun bean(id: Long) = SagerDatabase.proxyDao.getById(id)!!.requireBean()

    /**
     * The tests treat the JSON field becoming enabled as the point where loading has finished.
     */
    private fun editor(id: Long, mode: Int) = Robolectric.buildActivity(
        ConfigEditActivity::class.java,
        Intent(app, ConfigEditActivity::class.java).putExtra(NodeJsonMenu.PROFILE_ID, id).putExtra(NodeJsonMenu.MODE, mode),
    ).setup().get().also { activity -> waitUntil { activity.findViewById<EditText>(R.id.json_editor).isEnabled } }

    private fun ConfigEditActivity.save(text: String) {
        findViewById<EditText>(R.id.json_editor).setText(text)
        // The save action is the menu item with id Menu.FIRST.
        shadowOf(this).clickMenuItem(Menu.FIRST)
    }

    private fun ConfigEditActivity.error() = findViewById<TextView>(R.id.json_error).text.toString()

    private fun settings(id: Long) = Robolectric.buildActivity(
        ProfileSettingsActivity::class.java,
        Intent(app, ProfileSettingsActivity::class.java).putExtra(ProfileSettingsActivity.EXTRA_PROFILE_ID, id),
    ).setup().get()

    private fun ProfileSettingsActivity.fragment() =
        supportFragmentManager.findFragmentById(R.id.profile_settings) as PreferenceFragmentCompat

    /**
     * Depth-first search for the first ListView in a view tree, including the view itself.
     */
    private fun View.list(): ListView? = this as? ListView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).list() } }

    private fun popupList(): ListView {
        var list: ListView? = null
        waitUntil {
            // The popup is not part of the activity's views, so every root that the window manager
            // knows is searched.
            val windows = WindowManagerGlobal.getInstance()
            list = windows.viewRootNames.firstNotNullOfOrNull { windows.getRootView(it).list() }
            list != null
        }
        return list!!
    }

    @Test
    fun menuOfProfileWithoutJsonOffersEnableFullAndOutbound() {
        val id = add(SOCKSBean())
        val host = settings(id)
        NodeJsonMenu.show(host, host.findViewById(R.id.toolbar), id)
        val list = popupList()
        val adapter = list.adapter
        assertEquals(
            listOf(R.string.json_enable, R.string.json_full, R.string.json_outbound).map { app.getString(it) },
            (0 until adapter.count).map { adapter.getItem(it).toString() },
        )
        // Position 1 is the full-config entry, following the order checked above.
        list.performItemClick(null, 1, 0)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(ConfigEditActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getLongExtra(NodeJsonMenu.PROFILE_ID, 0))
        assertEquals(NodeJson.FULL, started.getIntExtra(NodeJsonMenu.MODE, 0))
        // With a default of true, the check fails if the extra is missing, so the editor must
        // receive an explicit false.
        assertFalse(started.getBooleanExtra("enableJson", true))
    }

    @Test
    fun disablingJsonOfClosedScreenSavesWithoutDialog() {
        // The profile already has an outbound override, so the menu's first entry turns JSON off.
        val id = add(SOCKSBean().apply {
            jsonMode = NodeJson.OUTBOUND
            customOutboundJson = outbound
        })
        val controller = Robolectric.buildActivity(
            ProfileSettingsActivity::class.java,
            Intent(app, ProfileSettingsActivity::class.java).putExtra(ProfileSettingsActivity.EXTRA_PROFILE_ID, id),
        ).setup()
        NodeJsonMenu.show(controller.get(), controller.get().findViewById(R.id.toolbar), id)
        // Position 0 turns JSON off, as the wait for NONE below confirms.
        popupList().performItemClick(null, 0, 0)
        // The screen closes while the save runs; the cancelled coroutine shows no conflict dialog.
        controller.pause().stop().destroy()
        waitUntil { bean(id).jsonMode == NodeJson.NONE }
        // Idles once more so that a dialog posted late would exist before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun editorLoadsPreviewAndSavesOutboundOverride() {
        val id = add(SOCKSBean())
        val activity = editor(id, NodeJson.OUTBOUND)
        // The editor starts with the outbound JSON generated for the SOCKS profile, and its type
        // reads as socks.
        val preview = NodeJson.parse(activity.findViewById<EditText>(R.id.json_editor).text.toString())
        assertEquals("socks", NodeJson.string(preview, "type"))
        activity.save(outbound)
        waitUntil { activity.isFinishing }
        assertEquals(NodeJson.OUTBOUND, bean(id).jsonMode)
        assertEquals(outbound, bean(id).customOutboundJson)
    }

    @Test
    fun invalidTextOrChangedProfileSavesNothing() {
        val id = add(SOCKSBean())
        val activity = editor(id, NodeJson.OUTBOUND)
        activity.save("{")
        waitUntil { activity.error().isNotEmpty() }
        // A syntax error is shown with a SYNTAX prefix, and nothing is stored.
        assertTrue(activity.error(), activity.error().startsWith("SYNTAX: "))
        assertEquals(NodeJson.NONE, bean(id).jsonMode)

        val entity = SagerDatabase.proxyDao.getById(id)!!
        // Changes the stored profile behind the open editor. The next save must notice this and
        // refuse with JSON_NODE_CHANGED, leaving the outbound override empty and the screen open.
        ProfileManager.updateProfile(entity.putBean(entity.requireBean().apply { customConfigJson = "{}" }))
        activity.save(outbound)
        waitUntil { activity.error().isNotEmpty() }
        assertEquals("JSON_NODE_CHANGED", activity.error())
        assertEquals("", bean(id).customOutboundJson)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fullConfigOfSubscriptionNodeIsSavedAsLocalCopy() {
        DataStore.serviceMode = "proxy"
        // The profile sits in a group of type 1, which the test treats as a subscription, and
        // saving a full config there asks for confirmation first.
        val subscription = ProfileManager.createGroup(ProxyGroup(type = 1)).id
        val id = add(SOCKSBean(), subscription)
        val activity = editor(id, NodeJson.FULL)
        val config = """{"outbounds":[{"type":"socks","tag":"p","server":"127.0.0.1","server_port":1080}]}"""
        activity.save(config)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        // The local group had no profiles before, so single() shows that exactly one copy was made
        // there, while the original node keeps JSON off.
        val copy = SagerDatabase.proxyDao.getByGroup(local).single().requireBean()
        assertEquals(NodeJson.FULL, copy.jsonMode)
        assertEquals(config, copy.customConfigJson)
        assertEquals(NodeJson.NONE, bean(id).jsonMode)
    }

    @Test
    fun choosingRealityShowsKeyFieldsAndSavesSecurity() {
        val id = vless()
        val activity = settings(id)
        val fragment = activity.fragment()
        fun shown(key: String) = fragment.findPreference<Preference>(key)!!.isVisible
        assertFalse(shown("realityPubKey"))
        assertTrue(shown("certificates") && shown("mtlsClientCertificate"))
        val security = fragment.findPreference<ListPreference>("connectionSecurity")!!
        // callChangeListener runs the screen's own listener, which must accept the value and show
        // or hide the dependent fields. Setting value afterwards stores it the way a real change
        // would.
        assertTrue(security.callChangeListener("reality"))
        security.value = "reality"
        assertTrue(shown("realityPubKey") && shown("realityShortId"))
        assertFalse(shown("certificates") || shown("mtlsClientCertificate"))
        fragment.findPreference<EditTextPreference>("realityPubKey")!!.apply {
            assertTrue(callChangeListener("pk"))
            text = "pk"
        }
        fragment.findPreference<EditTextPreference>("profileName")!!.text = "renamed"
        // The save menu item finishes the screen right away, with no background wait.
        shadowOf(activity).clickMenuItem(Menu.FIRST)
        assertTrue(activity.isFinishing)
        val saved = bean(id) as VMessBean
        // The security field stays tls. REALITY is stored as tls.reality.enabled in the protocol
        // options, and ConnectionSecurity.mode reports it from there.
        assertEquals("tls", saved.security)
        assertEquals("pk", saved.realityPubKey)
        assertEquals("renamed", saved.name)
        assertEquals(ConnectionSecurity.Mode.REALITY, ConnectionSecurity.mode(saved))
        assertTrue(ProtocolOptions.get(ProtocolOptions.parse(saved.protocolOptionsJson), "tls.reality.enabled")!!.asBoolean)
        // A TLS version outside the offered ones is refused.
        val version = ProtocolOptions.fields(saved).single { it.path == "tls.min_version" }
        // Setting an option outside the offered values throws rather than storing it.
        assertThrows(IllegalArgumentException::class.java) { ProtocolOptions.set(JsonObject(), version, "1.4") }
    }

    @Test
    fun setMtlsCertificateShowsAsSetNeverAsText() {
        val pem = "-----BEGIN CERTIFICATE-----\nMIIBszCCAVmgAwIBAgIU\n-----END CERTIFICATE-----"
        // The certificate is written into the protocol options before the profile is created, so
        // the screen loads it when it opens.
        val fragment = settings(vless(ProtocolOptions.set(JsonObject(), MtlsOptions.INSTANCE.certificate, pem).toString())).fragment()
        val certificate = fragment.findPreference<EditTextPreference>("mtlsClientCertificate")!!
        // A stored certificate shows only the "set" summary, and the empty key shows "unset".
        assertEquals(app.getString(R.string.mtls_set), certificate.summary)
        assertEquals(app.getString(R.string.mtls_unset), fragment.findPreference<EditTextPreference>("mtlsClientKey")!!.summary)
        // Clearing the advanced options clears the certificate too.
        val advanced = fragment.findPreference<PreferenceCategory>("protocolAdvancedCategory")!!
        (0 until advanced.preferenceCount).map(advanced::getPreference)
            .single { it.title == app.getString(R.string.protocol_clear_options) }.performClick()
        // The same preference object now reports "unset", so clearing updated the screen without
        // reopening it.
        assertEquals(app.getString(R.string.mtls_unset), certificate.summary)
    }
}
