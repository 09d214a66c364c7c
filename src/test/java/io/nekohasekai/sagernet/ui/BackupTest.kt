/*
 * Drives BackupFragment through its buttons under Robolectric. It first saves a group, a SOCKS
 * profile, a rule and a mixed port setting. The share button starts a chooser whose wrapped intent
 * carries the backup JSON as text. The test then empties every DAO and the configuration store,
 * and imports the JSON by answering the file picker with a content URI registered on the shadow
 * resolver. It checks that ids, order, bean fields, rules and the setting come back. A stream one
 * byte over ImportLimits.MAX_BACKUP_BYTES must then fail with the size message and leave the
 * groups as they were.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.ToolsTestSupport.host
import io.nekohasekai.sagernet.ui.ToolsTestSupport.texts
import io.nekohasekai.sagernet.ui.ToolsTestSupport.waitUntil
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.socks.SOCKSBean
import moe.landaro.nb4a.utils.ImportLimits
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Test
    fun exportedBackupRestoresAClearedDatabaseAndAnOversizedOneIsRefused() {
        val group = ProfileManager.createGroup(ProxyGroup(name = "Work"))
        val profile = ProfileManager.createProfile(group.id, SOCKSBean().apply {
            name = "office"
            serverAddress = "127.0.0.1"
            serverPort = 1080
        })
        val rule = RuleEntity(name = "ads", domains = "ads.example.org", outbound = -2L)
        // createRule returns the new id. Storing it on the entity lets the later comparison
        // against allRules() match the whole object.
        rule.id = SagerDatabase.rulesDao.createRule(rule)
        DataStore.mixedPort = 3080
        // Snapshot taken after setup, so it includes every group the restore must bring back.
        val groups = SagerDatabase.groupDao.allGroups()

        val fragment = host(BackupFragment())
        val activity = shadowOf(fragment.requireActivity())
        val view = fragment.requireView()
        view.findViewById<Button>(R.id.action_share).performClick()
        // Sharing completes asynchronously, so the test polls until an activity has been started.
        waitUntil { activity.peekNextStartedActivity() != null }
        val chooser = activity.nextStartedActivity
        // The chooser wraps the real send intent, which carries the backup JSON as EXTRA_TEXT.
        val json = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

        SagerDatabase.proxyDao.reset()
        SagerDatabase.groupDao.reset()
        SagerDatabase.rulesDao.reset()
        DataStore.configurationStore.reset()

        // Registers the stream under the URI, clicks import, and answers the picker with RESULT_OK
        // and that URI. It then waits until the expected status text appears anywhere in the view
        // tree.
        fun import(uri: Uri, stream: InputStream, message: String) {
            shadowOf(fragment.requireContext().contentResolver).registerInputStream(uri, stream)
            view.findViewById<Button>(R.id.action_import_file).performClick()
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            waitUntil { message in texts(view.rootView) }
        }
        import(Uri.parse("content://backup/ok.json"), ByteArrayInputStream(json.toByteArray()), fragment.getString(R.string.backup_done))
        assertEquals(groups, SagerDatabase.groupDao.allGroups())
        val restored = SagerDatabase.proxyDao.getAll().single()
        // Restore must keep the original ids and user order, not assign new ones.
        assertEquals(listOf(profile.id, group.id, profile.userOrder), listOf(restored.id, restored.groupId, restored.userOrder))
        assertEquals("office", restored.requireBean().name)
        assertEquals(1080, restored.requireBean().serverPort)
        assertEquals(listOf(rule), SagerDatabase.rulesDao.allRules())
        assertEquals(3080, DataStore.mixedPort)

        // One byte past the limit, produced as it is read.
        val oversized = object : InputStream() {
            // Counts down from one past the limit. Spaces are generated as they are read, so no
            // buffer of the full size is ever built.
            var left = ImportLimits.MAX_BACKUP_BYTES + 1L
            override fun read() = if (left-- > 0) ' '.code else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                // Reads at most what is left, so the stream ends after exactly MAX_BACKUP_BYTES +
                // 1 bytes.
                val n = minOf(len.toLong(), left).toInt()
                b.fill(' '.code.toByte(), off, off + n)
                left -= n
                return n
            }
        }
        import(Uri.parse("content://backup/big.json"), oversized,
            fragment.getString(R.string.backup_failed, "Configuration input exceeds size limit"))
        // The failed import leaves the restored groups unchanged.
        assertEquals(groups, SagerDatabase.groupDao.allGroups())
    }
}
