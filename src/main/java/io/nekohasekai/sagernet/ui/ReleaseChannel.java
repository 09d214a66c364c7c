/*
 * Two release channels, with an entries list built once from values() and returned on every
 * getEntries call.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

public enum ReleaseChannel {
    STABLE,
    PREVIEW;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
