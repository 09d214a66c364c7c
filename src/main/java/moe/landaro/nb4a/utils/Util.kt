/*
 * Small helpers shared by the config builders.
 */
package moe.landaro.nb4a.utils

object Util {

    /**
     * Deep merge: every key of src is written into dst, except that where both sides hold a map
     * the two are merged key by key (into a copy, so a nested map shared with another option is
     * never edited). A null src leaves dst as it is.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun mergeMap(dst: MutableMap<String, Any?>, src: Map<String, Any?>?): MutableMap<String, Any?> {
        src?.forEach { (key, value) ->
            val old = dst[key]
            dst[key] = if (old is Map<*, *> && value is Map<*, *>) {
                mergeMap(LinkedHashMap(old as Map<String, Any?>), value as Map<String, Any?>)
            } else value
        }
        return dst
    }
}
