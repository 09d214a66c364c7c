/*
 * Backup: the checked parts (configurations = groups and profiles, rules, settings) as one JSON
 * document, written to a file or shared as text; a backup file read back replaces the parts it
 * holds; and settings can be reset.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutBackupBinding
import io.nekohasekai.sagernet.fmt.ExportJsonKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.utils.ImportLimits

class BackupFragment : ToolbarFragment(R.layout.layout_backup) {
    private lateinit var binding: LayoutBackupBinding

    /**
     * Result launchers are registered as fields, because AndroidX requires registration before the
     * fragment starts. The uri is null when the picker is cancelled, and then nothing happens.
     */
    private val exportFile = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        if (uri != null) runAndTell(R.string.backup_done) {
            // The export JSON is encoded as UTF-8 and written inside runAndTell. A failure to open
            // or write the file therefore ends up in the failure snackbar.
            requireContext().contentResolver.openOutputStream(uri)!!.use { it.write(exportJson().toByteArray()) }
        }
    }

    private val importFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importFrom(uri)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = LayoutBackupBinding.bind(view)
        // "backup.json" is only the suggested file name; the user can change it in the picker.
        binding.actionExport.setOnClickListener { exportFile.launch("backup.json") }
        binding.actionShare.setOnClickListener {
            lifecycleScope.launch {
                // The JSON is built on the IO dispatcher, and the share chooser is started back on
                // the main thread.
                val json = withContext(Dispatchers.IO) { exportJson() }
                val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, json)
                startActivity(Intent.createChooser(send, getString(R.string.backup_share)))
            }
        }
        // Any file type can be picked; the content is checked only when it is read and parsed.
        binding.actionImportFile.setOnClickListener { importFile.launch("*/*") }
        binding.resetSettings.setOnClickListener { runAndTell(R.string.backup_done) { DataStore.configurationStore.reset() } }
    }

    /**
     * The read stops at MAX_BACKUP_BYTES before any parsing. The text is then passed to the screen
     * callback within the same work block, so an exception from either step is reported by
     * runAndTell.
     */
    private fun importFrom(uri: Uri) = runAndTell(R.string.backup_done) {
        val text = requireContext().contentResolver.openInputStream(uri)!!.use {
            ImportLimits.readUtf8(it, ImportLimits.MAX_BACKUP_BYTES)
        }
        ScreenCallback(4, text).invoke()
    }

    /** Runs work off the main thread, then tells how it went. */
    private fun runAndTell(done: Int, work: () -> Unit) {
        lifecycleScope.launch {
            // Only Exception is caught, so Errors still propagate. The failure text uses the
            // exception message, or its toString when the message is null.
            val message = try {
                withContext(Dispatchers.IO) { work() }
                getString(done)
            } catch (e: Exception) {
                getString(R.string.backup_failed, e.message ?: e.toString())
            }
            Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun exportJson(): String {
        val backup = JsonObject()
        // The version number sits at the top of the document, beside whichever parts are checked.
        backup.addProperty("version", 1)
        if (binding.backupConfigurations.isChecked) {
            // Groups and profiles share one checkbox because import replaces both whenever a
            // groups array is present.
            backup.add("groups", gson.toJsonTree(SagerDatabase.groupDao.allGroups()))
            backup.add("profiles", JsonArray().apply {
                for (profile in SagerDatabase.proxyDao.getAll()) add(gson.toJsonTree(profile).asJsonObject.apply {
                    // The gson form of the byte array is overwritten with a Base64 string without
                    // line breaks. importBackup removes this property and decodes it before
                    // rebuilding the entity.
                    addProperty("beanBytes", Base64.encodeToString(profile.beanBytes, Base64.NO_WRAP))
                })
            })
        }
        if (binding.backupRules.isChecked) backup.add("rules", gson.toJsonTree(SagerDatabase.rulesDao.allRules()))
        if (binding.backupSettings.isChecked) backup.add("settings", JsonArray().apply {
            // Each setting is stored with its Java simple class name so import can choose the
            // matching typed put. A null value would throw at the not-null assertion.
            for ((key, value) in DataStore.configurationStore.preferences.all) add(JsonObject().apply {
                addProperty("key", key)
                addProperty("type", value!!.javaClass.simpleName)
                add("value", gson.toJsonTree(value))
            })
        })
        // The assembled JSON is passed through formatExportJson as the last step.
        return ExportJsonKt.formatExportJson(backup.toString())
    }

    companion object {
        private val gson = Gson()

        /** Replaces each part that the backup holds by its content, ids kept; returns Unit. */
        @JvmStatic
        fun importBackup(text: String): Any {
            val backup = JsonParser.parseString(text).asJsonObject
            // Groups, profiles and rules are replaced in one database transaction, so a failure
            // while inserting rolls back the database changes. Settings are written outside it.
            SagerDatabase.instance.runInTransaction {
                // Profiles are cleared before groups and only when the groups array is present. A
                // backup with groups but no profiles array fails and the transaction rolls back.
                backup.getAsJsonArray("groups")?.let { groups ->
                    SagerDatabase.proxyDao.reset()
                    SagerDatabase.groupDao.reset()
                    for (group in groups) SagerDatabase.groupDao.createGroup(gson.fromJson(group, ProxyGroup::class.java))
                    for (element in backup.getAsJsonArray("profiles")) {
                        val profile = element.asJsonObject
                        // beanBytes is removed before gson maps the object, so the Base64 string
                        // is not bound to the entity; the decoded bytes are set afterwards.
                        val bytes = Base64.decode(profile.remove("beanBytes").asString, Base64.NO_WRAP)
                        SagerDatabase.proxyDao.addProxy(gson.fromJson(profile, ProxyEntity::class.java).also { it.beanBytes = bytes })
                    }
                }
                backup.getAsJsonArray("rules")?.let { rules ->
                    SagerDatabase.rulesDao.reset()
                    for (rule in rules) SagerDatabase.rulesDao.createRule(gson.fromJson(rule, RuleEntity::class.java))
                }
            }
            // Without a settings array, the stored settings are left as they are.
            val settings = backup.getAsJsonArray("settings") ?: return Unit
            val store = DataStore.configurationStore
            // The store is reset before writing, so keys missing from the backup do not keep their
            // old values. A failure partway leaves only some settings written.
            store.reset()
            for (element in settings) {
                val setting = element.asJsonObject
                val key = setting["key"].asString
                val value = setting["value"]
                // The type names match the javaClass.simpleName values written by exportJson. Any
                // other name, such as a set class, is read as an array of strings and stored as a
                // string set.
                when (setting["type"].asString) {
                    "Boolean" -> store.putBoolean(key, value.asBoolean)
                    "Integer" -> store.putInt(key, value.asInt)
                    "Long" -> store.putLong(key, value.asLong)
                    "Float" -> store.putFloat(key, value.asFloat)
                    "String" -> store.putString(key, value.asString)
                    else -> store.putStringSet(key, value.asJsonArray.map { it.asString }.toMutableSet())
                }
            }
            return Unit
        }
    }
}
