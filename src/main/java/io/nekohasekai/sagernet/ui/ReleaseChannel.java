/*
 * Two release channels, with an entries list built once from values() and returned on every
 * getEntries call.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ReleaseChannel {
    STABLE,
    PREVIEW;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
