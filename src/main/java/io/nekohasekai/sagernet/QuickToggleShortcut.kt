/*
 * The TOGGLE confirmation activity. Launchers below API 26 also ask it for a shortcut through
 * ACTION_CREATE_SHORTCUT, which is answered with a shortcut that opens it again with ACTION_MAIN.
 */
package io.nekohasekai.sagernet

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import io.nekohasekai.sagernet.shortcut.ShortcutOperation
import io.nekohasekai.sagernet.ui.ShortcutConfirmationActivity

class QuickToggleShortcut : ShortcutConfirmationActivity() {

    override fun getOperation() = ShortcutOperation.TOGGLE

    override fun createLegacyShortcut(): Boolean {
        if (intent.action != Intent.ACTION_CREATE_SHORTCUT) return false
        val shortcut = ShortcutInfoCompat.Builder(this, "toggle")
            .setIntent(Intent(this, QuickToggleShortcut::class.java).setAction(Intent.ACTION_MAIN))
            .setIcon(IconCompat.createWithResource(this, R.drawable.ic_service_active))
            .setShortLabel(getString(R.string.quick_toggle))
            .build()
        setResult(RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this, shortcut))
        finish()
        return true
    }
}
