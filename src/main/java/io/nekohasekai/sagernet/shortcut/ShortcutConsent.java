/*
 * One-shot gate that releases its request only if the first decision is a confirm with all three
 * flags true.
 */
package io.nekohasekai.sagernet.shortcut;

public final class ShortcutConsent {
    private final ShortcutRequest request;
    private boolean closed;

    public ShortcutConsent(ShortcutRequest request) {
        this.request = request;
    }

    public synchronized ShortcutRequest confirm(boolean introAccepted, boolean actionVisible,
                                                boolean actionEnabled) {
        if (closed) {
            return null;
        }
        // Closed before the flags are checked, so a failed confirm also uses up the request, and
        // later confirms return null.
        closed = true;
        return introAccepted && actionVisible && actionEnabled ? request : null;
    }

    public synchronized void cancel() {
        closed = true;
    }
}
