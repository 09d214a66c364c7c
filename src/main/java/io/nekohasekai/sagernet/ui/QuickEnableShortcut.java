/*
 * Shortcut confirmation activity fixed to the ENABLE operation; everything else is inherited from
 * ShortcutConfirmationActivity.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.shortcut.ShortcutOperation;

public final class QuickEnableShortcut extends ShortcutConfirmationActivity {
    @Override
    public ShortcutOperation getOperation() {
        return ShortcutOperation.ENABLE;
    }
}
