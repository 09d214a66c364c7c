/*
 * Keeps at most one startup coroutine per scope: launch refuses while one is active, cancelAndJoin
 * stops and awaits it, and identity checks stop an old job from clearing a newer one.
 */
package io.nekohasekai.sagernet.bg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ServiceStartup(
    private val scope: CoroutineScope,
) {
    var job: Job? = null
        private set

    suspend fun cancelAndJoin() {
        val currentJob = job ?: return
        currentJob.cancel()
        currentJob.join()
        // Only clear if no newer startup replaced it meanwhile
        if (job === currentJob) {
            job = null
        }
    }

    fun launch(block: suspend CoroutineScope.() -> Unit) {
        if (job?.isActive == true) {
            error("Service startup is already running")
        }

        // The lazy start lets job be assigned before block runs, so the identity check in finally
        // always sees it.
        val currentJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                if (job === coroutineContext[Job]) {
                    job = null
                }
            }
        }
        job = currentJob
        currentJob.start()
    }
}
