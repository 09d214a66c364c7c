/*
 * What an update check found, and one page of the release listing as fetched (hasNext from the
 * response's Link header).
 */
package io.nekohasekai.sagernet.ui

sealed class UpdateResult {
    object NoRelease : UpdateResult()
    object Current : UpdateResult()
    data class Available(val tag: String, val url: String) : UpdateResult()
    data class Failure(val problem: UpdateProblem, val status: Int? = null) : UpdateResult()
}

data class ReleasePage(val status: Int, val body: String, val hasNext: Boolean)
