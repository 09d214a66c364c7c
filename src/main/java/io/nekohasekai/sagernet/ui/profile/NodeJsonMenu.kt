/*
 * Shows a popup menu for one stored proxy profile that either turns its JSON override off or opens
 * the config editor in full-config or outbound-only mode. show loads the profile on the IO
 * dispatcher and quits silently if the row or bean is missing, then builds the menu on the main
 * thread. Disabling saves through NodeJsonProfile.save. Enabling and both edit items go through
 * edit, which starts ConfigEditActivity with the profile id, mode and an enable flag.
 */
package io.nekohasekai.sagernet.ui.profile

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.NodeJsonProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NodeJsonMenu {

    /**
     * Intent extra keys that edit uses for the profile id and the mode.
     */
    const val PROFILE_ID = "nodeJsonProfileId"
    const val MODE = "nodeJsonMode"

    fun show(activity: FragmentActivity, anchor: View, id: Long) {
        activity.lifecycleScope.launch {
            val bean = withContext(Dispatchers.IO) {
                SagerDatabase.proxyDao.getById(id)?.requireBean()
            } ?: return@launch
            // Read once when the menu is built, so both the first item's label and its branch use
            // this snapshot even if the profile changes while the menu is open.
            val enabled = NodeJson.enabled(bean)
            PopupMenu(activity, anchor).apply {
                menu.add(0, 1, 0, if (enabled) R.string.json_disable else R.string.json_enable)
                menu.add(0, 2, 1, R.string.json_full)
                menu.add(0, 3, 2, R.string.json_outbound)
                setOnMenuItemClickListener {
                    when (it.itemId) {
                        1 -> {
                            if (enabled) {
                                activity.lifecycleScope.launch {
                                    try {
                                        val result = withContext(Dispatchers.IO) {
                                            // Saves mode 0 with empty text plus the bean's current
                                            // state. Any other exception thrown here or while
                                            // showing the toast ends in the conflict dialog.
                                            NodeJsonProfile.save(id, NodeJson.state(bean), 0, "")
                                        }
                                        if (result.runtimeWarning) {
                                            Toast.makeText(activity, R.string.json_saved_reconnect, Toast.LENGTH_LONG).show()
                                        }
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        MaterialAlertDialogBuilder(activity)
                                            .setMessage(R.string.json_conflict)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show()
                                    }
                                }
                            } else {
                                // modes: 2 = full config, 1 = outbound only
                                val available = listOf(2, 1).filter {
                                    NodeJson.saved(bean, it).isNotBlank()
                                }
                                // With exactly one mode holding non-blank saved JSON, the editor
                                // opens straight in it: only full saved gives [2], so mode 2. With
                                // none or both, the user picks, and dialog index 0 maps to mode 2
                                // and index 1 to mode 1.
                                if (available.size == 1) {
                                    edit(activity, id, available.single(), true)
                                } else {
                                    MaterialAlertDialogBuilder(activity)
                                        .setTitle(R.string.json_choose)
                                        .setItems(arrayOf(activity.getString(R.string.json_full), activity.getString(R.string.json_outbound))) { _, which ->
                                            edit(activity, id, if (which == 0) 2 else 1, true)
                                        }
                                        .show()
                                }
                            }
                            // Every item, including unknown ids, returns true so the click counts
                            // as handled.
                            true
                        }

                        2 -> {
                            edit(activity, id, 2)
                            true
                        }

                        3 -> {
                            edit(activity, id, 1)
                            true
                        }

                        else -> true
                    }
                }
                show()
            }
        }
    }

    /**
     * enableJson defaults to false, so items 2 and 3 open the editor without asking it to enable
     * JSON.
     */
    fun edit(context: Context, id: Long, mode: Int, enableJson: Boolean = false) {
        context.startActivity(
            Intent(context, ConfigEditActivity::class.java).apply {
                putExtra(PROFILE_ID, id)
                putExtra(MODE, mode)
                // This key is a literal string, unlike the two constants above.
                putExtra("enableJson", enableJson)
            },
        )
    }
}
