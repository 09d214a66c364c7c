/*
 * Reports whether any NodeJson state, either all of them or only onlyId, differs after reloading;
 * with nothing to compare it returns false without calling load.
 */
package io.nekohasekai.sagernet.fmt

object NodeJsonReload {
    inline fun changed(
        previous: Map<Long, NodeJson.State>,
        onlyId: Long? = null,
        load: (List<Long>) -> Map<Long, NodeJson.State>,
    ): Boolean {
        val ids = if (onlyId == null) previous.keys.toList() else previous.keys.filter { it == onlyId }
        if (ids.isEmpty()) return false
        val current = load(ids)
        return ids.any { previous[it] != current[it] }
    }
}
