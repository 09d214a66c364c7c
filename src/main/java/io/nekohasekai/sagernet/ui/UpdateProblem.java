/*
 * Kinds of failure an update check can report, with an entries list built once from values().
 */
package io.nekohasekai.sagernet.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UpdateProblem {
    NETWORK,
    TIMEOUT,
    API,
    JSON,
    VERSION,
    INCOMPLETE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
