/*
 * Shows a confirmation prompt for a shortcut request and carries the request out only when the
 * user allows it. onCreate reads the launching intent through ShortcutIntents.read for the
 * subclass's operation and builds a message naming either the target profile or the operation. It
 * then wraps the request in a ShortcutConsent kept in a field. The Allow button passes the current
 * foreground, focus and unlock state to confirm, and only a non-null result is launched through
 * ShortcutIntents.trusted. Pausing, a new intent, destruction or dismissal each cancel the consent
 * and finish the activity.
 */
package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.shortcut.ShortcutConsent
import io.nekohasekai.sagernet.shortcut.ShortcutIntents
import io.nekohasekai.sagernet.shortcut.ShortcutOperation

@SuppressLint("ClickableViewAccessibility")
abstract class ShortcutConfirmationActivity : Activity() {

    abstract fun getOperation(): ShortcutOperation

    /**
     * Subclasses may handle the launch themselves and return true, which ends onCreate without a
     * prompt; a RuntimeException thrown here finishes the activity instead.
     */
    open fun createLegacyShortcut(): Boolean {
        return false
    }

    private var consent: ShortcutConsent? = null
    private var dialog: AlertDialog? = null
    /**
     * True only between onResume and onPause; sampled when Allow is clicked.
     */
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance finishes rather than prompting again, so a dialog only ever belongs
        // to a fresh launch.
        if (savedInstanceState != null) {
            finish()
            return
        }
        val handledLegacy = try {
            createLegacyShortcut()
        } catch (_: RuntimeException) {
            finish()
            return
        }
        if (handledLegacy) return
        // Only ACTION_MAIN launches continue; any other action, or an intent that
        // ShortcutIntents.read rejects, ends the activity.
        if (intent.action != Intent.ACTION_MAIN) {
            finish()
            return
        }
        val request = ShortcutIntents.read(intent, getOperation()) ?: run {
            finish()
            return
        }
        val message = if (request.profileId != null) {
            // A missing profile or a failed lookup finishes the activity rather than prompting
            // without a name.
            val profile = try {
                SagerDatabase.proxyDao.getById(request.profileId)
            } catch (e: RuntimeException) {
                null
            } ?: run {
                finish()
                return
            }
            // Strip control and bidi override/isolate characters so the name cannot spoof the prompt
            val profileName = profile.displayName().filter { char ->
                !char.isISOControl() && char.code !in 0x202a..0x202e && char.code !in 0x2066..0x2069
            }.take(80)
            // The filtered name is cut to 80 characters, so a 120-character name shows only its
            // first 80; the id is shown beside it.
            getString(R.string.shortcut_confirm_profile, profileName, request.profileId)
        } else {
            when (getOperation()) {
                ShortcutOperation.TOGGLE -> getString(R.string.shortcut_confirm_toggle)
                ShortcutOperation.ENABLE -> getString(R.string.shortcut_confirm_enable)
                ShortcutOperation.DISABLE -> getString(R.string.shortcut_confirm_disable)
                else -> throw NoWhenBranchMatchedException()
            }
        }

        val consent = ShortcutConsent(request).also { this.consent = it }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.shortcut_confirm_title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setPositiveButton(R.string.shortcut_confirm_allow, null)
            .create()
        dialog.setOnDismissListener {
            consent.cancel()
            finish()
        }
        // The Allow button exists only once the dialog is shown, so its guards are attached here.
        dialog.setOnShowListener {
            val allow = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // The touch listener returns true for obscured events, consuming them before a click
            // can register; partial obscuring is checked only on API 29 and later.
            allow.setFilterTouchesWhenObscured(true)
            // Swallow touches that pass through an overlapping window
            allow.setOnTouchListener { _, event ->
                event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0 ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && event.flags and MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED != 0
            }
            allow.setOnClickListener {
                // All three conditions are read at click time, and confirm returns null to refuse.
                val locked = (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
                val trusted = consent.confirm(
                    resumed && dialog.isShowing,
                    allow.hasWindowFocus(),
                    !locked,
                )
                if (trusted != null) startActivity(ShortcutIntents.trusted(this, trusted))
                // Dismissing always fires the dismiss listener, which cancels the consent and
                // finishes after any trusted launch.
                dialog.dismiss()
            }
        }
        dialog.show()
        this.dialog = dialog
    }

    override fun onDestroy() {
        consent?.cancel()
        // The listener is cleared first so that dismissing here does not run cancel and finish a
        // second time.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consent?.cancel()
        dialog?.dismiss()
        finish()
    }

    /**
     * Leaving the foreground cancels and finishes, so the prompt cannot be allowed after
     * returning.
     */
    override fun onPause() {
        resumed = false
        consent?.cancel()
        super.onPause()
        finish()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }
}
