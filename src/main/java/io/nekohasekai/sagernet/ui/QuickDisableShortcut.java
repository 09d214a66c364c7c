/*
 * Shortcut confirmation activity fixed to the DISABLE operation; everything else is inherited from
 * ShortcutConfirmationActivity.
 */
package io.nekohasekai.sagernet.ui;

import io.nekohasekai.sagernet.shortcut.ShortcutOperation;

public final class QuickDisableShortcut extends ShortcutConfirmationActivity {
    @Override
    public ShortcutOperation getOperation() {
        return ShortcutOperation.DISABLE;
    }
}
