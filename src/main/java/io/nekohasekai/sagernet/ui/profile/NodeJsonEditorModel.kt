/*
 * Loads one stored proxy entity as editable JSON text in the background, lets the user pick one of
 * several preview variants, and writes edited text back through NodeJsonProfile. Each transition
 * replaces the whole State in the flow, so flags from an earlier state never linger. Save only
 * proceeds once loaded is set, either directly by load or later by choose, and it reuses the
 * expected state and plugin ports that load captured. EditorSaveGuard coordinates saving with
 * discard, and a discard cancels the scope only when the guard's discard returns true.
 */
package io.nekohasekai.sagernet.ui.profile

import androidx.lifecycle.ViewModel
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.NodeJsonProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class NodeJsonEditorModel : ViewModel() {
    data class State(
        val loaded: Boolean = false,
        val busy: Boolean = false,
        val error: String? = null,
        val saved: Boolean = false,
        val copied: Boolean = false,
        val choosing: Boolean = false,
        val runtimeWarning: Boolean = false
    )

    val state = MutableStateFlow(State())
    var expected: NodeJson.State? = null
    private var pluginPorts = emptySet<Int>()
    var choices: List<String> = emptyList()
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val saveGuard = EditorSaveGuard()
    var subscription = false
    var text = ""
    var initial = ""

    fun load(id: Long, mode: Int) {
        // Repeat calls are ignored while loaded, loading or waiting for a choice, so the preview
        // is fetched only once.
        if (state.value.loaded || state.value.busy || state.value.choosing) return
        state.value = State(busy = true)
        scope.launch {
            try {
                val entity = SagerDatabase.proxyDao.getById(id)
                    ?: throw IllegalStateException("JSON_NODE_REMOVED")
                expected = NodeJson.state(entity.requireBean())
                subscription = SagerDatabase.groupDao.getById(entity.groupId)?.type == 1
                val preview = NodeJsonProfile.preview(entity, mode)
                text = preview.text
                initial = text
                pluginPorts = preview.pluginPorts
                choices = preview.choices
                // With several choices the editor waits in choosing until choose picks one; with
                // none, the text is editable at once.
                state.value = State(loaded = choices.isEmpty(), choosing = choices.isNotEmpty())
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that scope.cancel ends the job instead of being
                // shown as an error.
                throw failure
            } catch (failure: Exception) {
                state.value = State(error = safeError(failure))
            }
        }
    }

    /**
     * index must lie within choices; resetting initial makes the picked text the clean baseline
     * that dirty compares against.
     */
    fun choose(index: Int) {
        text = choices[index]
        initial = text
        choices = emptyList()
        state.value = State(loaded = true)
    }

    val committing get() = saveGuard.isCommitting()

    val dirty get() = text != initial

    fun discard() = saveGuard.discard().also { if (it) scope.cancel() }

    fun save(id: Long, mode: Int, copySubscription: Boolean) {
        // saveGuard.begin is checked last, so the guard is entered only when the state allows a
        // save; text is copied into candidate so later edits don't change this save.
        if (!state.value.loaded || state.value.busy || !saveGuard.begin()) return
        val candidate = text
        state.value = State(loaded = true, busy = true)
        scope.launch {
            try {
                val context = coroutineContext
                // Runs right before the profile is written; aborts if the job was cancelled meanwhile.
                val result = NodeJsonProfile.save(id, requireNotNull(expected), mode, candidate, copySubscription, pluginPorts) {
                    // ensureActive throws if the job was cancelled, so a discard made before this
                    // point stops the write; beginCommit then marks the write as underway, which
                    // committing reports.
                    context.ensureActive()
                    saveGuard.beginCommit()
                }
                // copied is true when the saved profile's id differs from the one being edited.
                state.value = State(loaded = true, saved = true, copied = result.id != id, runtimeWarning = result.runtimeWarning)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // After a discard, a failure publishes no error.
                if (!saveGuard.isDiscarded()) state.value = State(loaded = true, error = safeError(failure))
            } finally {
                // Runs on success, failure and cancellation alike, so the guard is always
                // released.
                saveGuard.complete()
            }
        }
    }

    fun clearError() {
        state.value = state.value.copy(error = null)
    }

    public override fun onCleared() {
        scope.cancel()
    }

    /**
     * Only Invalid details and messages starting with "JSON_" reach the user; for example, the
     * JSON_NODE_REMOVED thrown by load passes through unchanged, while any other failure becomes
     * the fixed CORE message.
     */
    private fun safeError(failure: Exception) = when (failure) {
        is NodeJson.Invalid -> "${failure.kind}: ${failure.message}"
        else -> failure.message?.takeIf { message -> message.startsWith("JSON_") }
            ?: "CORE: Configuration could not be checked; saved data was not changed"
    }
}
