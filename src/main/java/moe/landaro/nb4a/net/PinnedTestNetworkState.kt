/*
 * The shared validity of a pinned test network. The first invalidate records its error and
 * returns true; later ones return false. check and guard then fail with the recorded error.
 */
package moe.landaro.nb4a.net

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

internal class PinnedTestNetworkState {
    private val failure = AtomicReference<IOException?>()

    @Throws(IOException::class)
    fun check() {
        failure.get()?.let { throw IOException(it.message, it) }
    }

    /**
     * Runs block on a valid state; an error raised while the state became invalid is reported as
     * the recorded failure.
     */
    @Throws(IOException::class)
    fun <T> guard(block: () -> T): T {
        check()
        val result = try {
            block()
        } catch (e: Exception) {
            check()
            throw e
        }
        check()
        return result
    }

    fun invalidate(error: IOException): Boolean = failure.compareAndSet(null, error)
}
