/*
 * Robolectric tests for rules of the background service that need no device. They cover which
 * shortcut requests parse, how a shortcut consent is released once, which boot broadcasts are
 * accepted for each SDK level, and how ServiceStartup allows only one launched job and clears it
 * once the job ends or has been cancelled and joined.
 */
package io.nekohasekai.sagernet.bg

import io.nekohasekai.sagernet.shortcut.ProtectedVpnBootActions
import io.nekohasekai.sagernet.shortcut.ShortcutConsent
import io.nekohasekai.sagernet.shortcut.ShortcutOperation
import io.nekohasekai.sagernet.shortcut.ShortcutRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.plus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Under Robolectric although nothing here is Android: a coroutine cancelled outside the sandbox
 * initialises android.os.Build from android-all and breaks the Robolectric tests that follow.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {

    @Test
    fun shortcutRequestAcceptsOnlyPositiveLongProfileWithToggle() {
        assertNull(ShortcutRequest.parse(null, false, null))
        assertEquals(ShortcutRequest(ShortcutOperation.ENABLE), ShortcutRequest.parse(ShortcutOperation.ENABLE, false, null))
        assertNull(ShortcutRequest.parse(ShortcutOperation.ENABLE, true, 5L))
        // A plain 5 is boxed as Integer, not Long, so it is refused even though its value equals
        // the 5L accepted below.
        assertNull(ShortcutRequest.parse(ShortcutOperation.TOGGLE, true, 5))
        assertNull(ShortcutRequest.parse(ShortcutOperation.TOGGLE, true, 0L))
        assertNull(ShortcutRequest.parse(ShortcutOperation.TOGGLE, true, null))
        assertEquals(5L, ShortcutRequest.parse(ShortcutOperation.TOGGLE, true, 5L)!!.profileId)
    }

    @Test
    fun consentIsReleasedOnlyByAFirstFullConfirm() {
        val request = ShortcutRequest(ShortcutOperation.TOGGLE, 3L)
        val refused = ShortcutConsent(request)
        // A confirm with any false argument returns nothing and also uses up the consent, so the
        // full confirm on the next line gets null as well.
        assertNull(refused.confirm(true, false, true))
        assertNull(refused.confirm(true, true, true))
        val cancelled = ShortcutConsent(request).apply { cancel() }
        assertNull(cancelled.confirm(true, true, true))
        val allowed = ShortcutConsent(request)
        // Only the first full confirm hands back the very same request object; any later confirm
        // returns null.
        assertSame(request, allowed.confirm(true, true, true))
        assertNull(allowed.confirm(true, true, true))
    }

    @Test
    fun bootActionsNeedLockedBootSupport() {
        val actions = ProtectedVpnBootActions.INSTANCE
        assertFalse(actions.accepts(null, 35))
        // LOCKED_BOOT_COMPLETED is refused at 23 and accepted from 24, while BOOT_COMPLETED and
        // MY_PACKAGE_REPLACED are already accepted at 21.
        assertFalse(actions.accepts("android.intent.action.LOCKED_BOOT_COMPLETED", 23))
        assertTrue(actions.accepts("android.intent.action.LOCKED_BOOT_COMPLETED", 24))
        assertTrue(actions.accepts("android.intent.action.BOOT_COMPLETED", 21))
        assertTrue(actions.accepts("android.intent.action.MY_PACKAGE_REPLACED", 21))
        assertFalse(actions.accepts("android.intent.action.SCREEN_ON", 35))
    }

    @Test
    fun startupRefusesASecondLaunchAndCancelAndJoinWaits() = runBlocking {
        // The Default dispatcher runs the launched job on other threads while runBlocking's thread
        // waits in await and cancelAndJoin.
        val startup = ServiceStartup(this + Dispatchers.Default)
        val running = CompletableDeferred<Unit>()
        var cleanedUp = false
        startup.launch {
            try {
                running.complete(Unit)
                awaitCancellation()
            } finally {
                // Without NonCancellable the delay would throw at once in the cancelled job and
                // cleanedUp would stay false, so the check after cancelAndJoin proves the join
                // waited the full 100 ms of cleanup.
                withContext(NonCancellable) {
                    delay(100)
                    cleanedUp = true
                }
            }
        }
        running.await()
        // While the first job runs, a second launch throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { startup.launch { } }
        startup.cancelAndJoin()
        assertTrue(cleanedUp)
        assertNull(startup.job)
        startup.launch { }
        // The job reference is cleared when a job completes by itself, not only after
        // cancelAndJoin.
        startup.job?.join()
        assertNull(startup.job)
    }
}
