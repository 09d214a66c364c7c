/*
 * Builds and reads the intents behind profile shortcuts. On API 26 and later a profile shortcut
 * opens TrustedShortcutActivity with the TOGGLE action and the profile id as a Long extra. Earlier
 * versions target QuickToggleShortcut with ACTION_MAIN instead. read turns an intent back into a
 * ShortcutRequest, and upgradePinnedShortcuts chains read and trusted to repoint existing pinned
 * profile shortcuts.
 */
package io.nekohasekai.sagernet.shortcut

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import android.util.Log
import io.nekohasekai.sagernet.QuickToggleShortcut
import io.nekohasekai.sagernet.ui.TrustedShortcutActivity

object ShortcutIntents {

    const val PROFILE = "profile"

    /**
     * Zero or negative ids fail require with IllegalArgumentException before any intent is built.
     */
    fun profile(context: Context, id: Long): Intent {
        require(id > 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            trusted(context, ShortcutRequest(ShortcutOperation.TOGGLE, id))
        } else {
            Intent(context, QuickToggleShortcut::class.java)
                .setAction(Intent.ACTION_MAIN)
                .putExtra(PROFILE, id)
        }
    }

    /**
     * A malformed extra yields null, and so does any RuntimeException thrown while reading the
     * extras.
     */
    fun read(intent: Intent, operation: ShortcutOperation) = try {
        ShortcutRequest.parse(operation, intent.hasExtra(PROFILE), intent.extras?.get(PROFILE))
    } catch (_: RuntimeException) {
        null
    }

    /**
     * The profile extra is written only when the request has an id, so ENABLE and DISABLE intents
     * carry none and parse back with a null profileId.
     */
    fun trusted(context: Context, request: ShortcutRequest) =
        Intent(context, TrustedShortcutActivity::class.java).setAction(request.operation.action)
            .apply {
                request.profileId?.let { putExtra(PROFILE, it) }
            }

    /** Rewrites legacy pinned profile shortcuts so they launch through [TrustedShortcutActivity]. */
    fun upgradePinnedShortcuts(context: Context) {
        // ShortcutManager and pinned shortcuts are unavailable below API 25, so nothing is
        // rewritten there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        try {
            val manager = context.getSystemService(ShortcutManager::class.java) ?: return
            val updated = manager.pinnedShortcuts.mapNotNull { shortcut ->
                if (shortcut.isImmutable) return@mapNotNull null
                // Only ids of the exact form "shortcut-profile-<n>" with n > 0 qualify;
                // "shortcut-profile-007" parses to 7 but fails the round-trip comparison and is
                // skipped.
                val profileId = shortcut.id.removePrefix("shortcut-profile-").toLongOrNull()
                    ?.takeIf { it > 0 && shortcut.id == "shortcut-profile-$it" } ?: return@mapNotNull null
                val intent = shortcut.intent ?: return@mapNotNull null
                if ((intent.component?.packageName != context.packageName)
                    || (intent.component?.className != QuickToggleShortcut::class.java.name)
                    || intent.action != Intent.ACTION_MAIN
                ) return@mapNotNull null
                // The intent's extra must name the same profile as the shortcut id, otherwise the
                // shortcut is left alone.
                val request = read(intent, ShortcutOperation.TOGGLE)
                    ?.takeIf { it.profileId == profileId } ?: return@mapNotNull null
                // A shortcut with no short label is skipped rather than rebuilt.
                ShortcutInfo.Builder(context, shortcut.id)
                    .setShortLabel(shortcut.shortLabel ?: return@mapNotNull null)
                    .setIntent(trusted(context, request))
                    .build()
            }
            // A false result only logs a warning; nothing here retries the update.
            if (updated.isNotEmpty() && !manager.updateShortcuts(updated)) {
                Log.w("ShortcutSecurity", "Pinned shortcut update deferred")
            }
        } catch (_: RuntimeException) {
            Log.w("ShortcutSecurity", "Pinned shortcut update unavailable")
        }
    }
}
