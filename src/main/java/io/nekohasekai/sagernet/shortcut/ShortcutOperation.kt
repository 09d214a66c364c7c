/*
 * Maps each shortcut operation to its intent action; fromAction returns null for a null or unknown
 * action.
 */
package io.nekohasekai.sagernet.shortcut

enum class ShortcutOperation(val action: String) {
    TOGGLE("io.nekohasekai.sagernet.shortcut.TOGGLE"),
    ENABLE("io.nekohasekai.sagernet.shortcut.ENABLE"),
    DISABLE("io.nekohasekai.sagernet.shortcut.DISABLE");

    companion object {
        fun fromAction(action: String?) = entries.singleOrNull { it.action == action }
    }
}
