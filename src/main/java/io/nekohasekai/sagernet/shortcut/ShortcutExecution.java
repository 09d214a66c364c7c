/*
 * Runs a shortcut request at most once, turning its operation and the two state flags into calls
 * on ShortcutEffects. A profile id limits the request to TOGGLE on an existing positive id.
 */
package io.nekohasekai.sagernet.shortcut;

public final class ShortcutExecution {
    private final ShortcutRequest request;
    private boolean consumed;

    public ShortcutExecution(ShortcutRequest request) {
        this.request = request;
    }

    public synchronized void execute(boolean vpnServiceVisible, boolean runMatches,
                                     ShortcutEffects effects) {
        if (consumed) {
            return;
        }
        // Marked consumed before validation, so a rejected request cannot be retried on this
        // object.
        consumed = true;
        Long profileId = request.getProfileId();
        if (profileId != null && (profileId <= 0 || request.getOperation() != ShortcutOperation.TOGGLE ||
                !effects.profileExists(profileId))) {
            return;
        }
        switch (request.getOperation()) {
            case ENABLE -> {
                // ENABLE starts only when runMatches holds and never stops anything.
                if (runMatches) {
                    effects.start();
                }
            }
            case DISABLE -> {
                if (vpnServiceVisible) {
                    effects.stop();
                }
            }
            case TOGGLE -> {
                if (vpnServiceVisible) {
                    // The Long unboxes for a numeric compare. For example, with profile 3
                    // selected, a request for 5 selects 5 and reloads, while a request for 3
                    // stops.
                    if (profileId != null && profileId != effects.getSelectedProfile()) {
                        effects.selectProfile(profileId);
                        effects.reload();
                    } else {
                        effects.stop();
                    }
                } else if (runMatches) {
                    if (profileId != null) effects.selectProfile(profileId);
                    effects.start();
                }
            }
        }
    }
}
