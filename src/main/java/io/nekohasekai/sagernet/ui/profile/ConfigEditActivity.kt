/*
 * The JSON editor that NodeJsonMenu.edit starts: it reads the profile id, mode and enable flag from
 * the intent, lets NodeJsonEditorModel load the preview (asking for a pick when there are several
 * choices), shows the model's errors above the text, saves through the model (a full configuration
 * of a subscription node only after the user agrees to a copy) and discards on leaving.
 */
package io.nekohasekai.sagernet.ui.profile

import android.app.Dialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.ui.ThemedActivity
import kotlinx.coroutines.launch

class ConfigEditActivity : ThemedActivity() {

    private val model: NodeJsonEditorModel by viewModels()
    private var id = 0L
    private var mode = NodeJson.OUTBOUND
    private lateinit var editor: EditText
    private lateinit var error: TextView
    private var chooser: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_config_edit)
        id = intent.getLongExtra(NodeJsonMenu.PROFILE_ID, 0L)
        mode = intent.getIntExtra(NodeJsonMenu.MODE, NodeJson.OUTBOUND)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(if (mode == NodeJson.FULL) R.string.json_full else R.string.json_outbound)
        if (intent.getBooleanExtra("enableJson", false)) supportActionBar?.setSubtitle(R.string.json_enable)
        editor = findViewById(R.id.json_editor)
        error = findViewById(R.id.json_error)
        editor.doAfterTextChanged {
            model.text = it.toString()
            if (model.state.value.error != null) model.clearError()
        }
        onBackPressedDispatcher.addCallback(this) { leave() }
        lifecycleScope.launch { model.state.collect { render(it) } }
        model.load(id, mode)
    }

    private fun render(state: NodeJsonEditorModel.State) {
        if (state.loaded && editor.text.toString() != model.text) editor.setText(model.text)
        editor.isEnabled = state.loaded && !state.busy
        error.text = state.error.orEmpty()
        error.isVisible = state.error != null
        if (state.choosing && chooser == null) {
            chooser = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.json_choose)
                .setItems(model.choices.map(::label).toTypedArray()) { _, which -> model.choose(which) }
                .setOnCancelListener { leave() }
                .show()
        }
        if (state.saved) {
            val message = when {
                state.runtimeWarning -> R.string.json_saved_reconnect
                state.copied -> R.string.json_saved_copy
                else -> R.string.json_saved
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    // A choice is named by its tag and type, or by its start when it is not an object.
    private fun label(choice: String) = try {
        NodeJson.parse(choice).let { "${NodeJson.string(it, "tag").orEmpty()} (${NodeJson.string(it, "type")})" }
    } catch (_: Exception) {
        choice.take(64)
    }

    private fun save() {
        if (mode == NodeJson.FULL && model.subscription) {
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.json_copy_subscription)
                .setPositiveButton(android.R.string.ok) { _, _ -> model.save(id, mode, true) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            model.save(id, mode, false)
        }
    }

    // A save that is already writing cannot be discarded: the editor then stays until it ends.
    private fun leave() {
        if (!model.dirty) {
            if (model.discard()) finish()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.json_discard)
            .setPositiveButton(R.string.json_discard_ok) { _, _ -> if (model.discard()) finish() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, Menu.FIRST, 0, R.string.profile_edit_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        Menu.FIRST -> {
            save()
            true
        }

        android.R.id.home -> {
            leave()
            true
        }

        else -> super.onOptionsItemSelected(item)
    }
}
