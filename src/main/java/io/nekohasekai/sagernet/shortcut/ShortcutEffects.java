/*
 * Side effects that ShortcutExecution calls to read and select profiles and to start, stop and
 * reload.
 */
package io.nekohasekai.sagernet.shortcut;

public interface ShortcutEffects {
    long getSelectedProfile();

    boolean profileExists(long id);

    void selectProfile(long id);

    void start();

    void stop();

    void reload();
}
