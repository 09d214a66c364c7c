/*
 * Classifies a broadcast action as a boot or package-replaced trigger, with the locked-boot action
 * accepted only on SDK 24 or later.
 */
package io.nekohasekai.sagernet.shortcut;

import android.os.Build;

public final class ProtectedVpnBootActions {
    public static final ProtectedVpnBootActions INSTANCE = new ProtectedVpnBootActions();

    private ProtectedVpnBootActions() {
    }

    public final boolean accepts(String action, int sdkInt) {
        // A switch on a null String throws NullPointerException, so null is rejected first.
        if (action == null) {
            return false;
        }
        return switch (action) {
            case "android.intent.action.LOCKED_BOOT_COMPLETED" ->
                    sdkInt >= Build.VERSION_CODES.N;
            case "android.intent.action.BOOT_COMPLETED",
                 "android.intent.action.MY_PACKAGE_REPLACED" -> true;
            default -> false;
        };
    }
}
