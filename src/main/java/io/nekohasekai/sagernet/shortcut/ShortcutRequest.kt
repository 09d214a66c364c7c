/*
 * Holds an operation and optional profile id; parse accepts a missing extra for any operation, but
 * a present extra only as a positive Long with TOGGLE.
 */
package io.nekohasekai.sagernet.shortcut

data class ShortcutRequest(
    val operation: ShortcutOperation,
    val profileId: Long? = null,
) {
    companion object {
        fun parse(operation: ShortcutOperation?, hasExtra: Boolean, value: Any?): ShortcutRequest? {
            if (operation == null) return null
            if (!hasExtra) return ShortcutRequest(operation, null)
            if (operation != ShortcutOperation.TOGGLE || value !is Long || value <= 0) return null
            return ShortcutRequest(operation, value)
        }
    }
}
