/*
 * Serializes an editor save through a state machine: begin moves IDLE to VALIDATING, beginCommit
 * moves VALIDATING to COMMITTING, and complete returns to IDLE. Every method locks the same
 * instance, so each phase check and update happens atomically.
 */
package io.nekohasekai.sagernet.ui.profile;

import java.util.concurrent.CancellationException;

/**
 * Tracks the phase of an editor save: a second save cannot begin until the
 * current one completes, and a save that is already committing cannot be
 * discarded.
 */
public final class EditorSaveGuard {

    public enum Phase { IDLE, VALIDATING, COMMITTING, DISCARDED }

    private Phase phase = Phase.IDLE;

    public synchronized boolean begin() {
        if (phase != Phase.IDLE) return false;
        phase = Phase.VALIDATING;
        return true;
    }

    public synchronized void beginCommit() {
        if (phase != Phase.VALIDATING) {
            throw new CancellationException("Editor save abandoned");
        }
        phase = Phase.COMMITTING;
    }

    public synchronized void complete() {
        // DISCARDED is sticky because complete never resets it, so afterwards begin keeps
        // returning false and beginCommit keeps throwing.
        if (phase != Phase.DISCARDED) phase = Phase.IDLE;
    }

    public synchronized boolean discard() {
        if (phase == Phase.COMMITTING) return false;
        phase = Phase.DISCARDED;
        return true;
    }

    public synchronized boolean isCommitting() {
        return phase == Phase.COMMITTING;
    }

    public synchronized boolean isDiscarded() {
        return phase == Phase.DISCARDED;
    }
}
