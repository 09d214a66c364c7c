/*
 * Tests the release check in two ways. End to end, AboutFragment is pointed at a one-shot local
 * HTTP server. Directly, SakuraReleaseChecker is fed queued ReleasePage values in place of network
 * calls. The end-to-end test sets the installed version, then checks the request path, the summary
 * and snackbar offer, and the page the snackbar action opens. The rule tests cover how each
 * channel treats drafts, prereleases, malformed tags or JSON, and HTTP status codes.
 */
package io.nekohasekai.sagernet.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import com.google.android.material.R as MaterialR
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ui.ToolsTestSupport.host
import io.nekohasekai.sagernet.ui.ToolsTestSupport.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    /**
     * Builds one release object with only the tag, draft and prerelease fields set.
     */
    private fun release(tag: String, draft: Boolean = false, prerelease: Boolean = false) =
        """{"tag_name":"$tag","draft":$draft,"prerelease":$prerelease}"""

    @Test
    fun aNewerServedReleaseIsOfferedAndItsPageOpens() {
        val app = RuntimeEnvironment.getApplication()
        // Sets the installed version that the About screen shows and compares against.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.0"
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val paths = mutableListOf<String>()
        // Serves exactly one request. It records the path, answers with a v1.3.0 release and
        // closes the connection.
        thread(isDaemon = true) {
            server.accept().use { socket ->
                paths += socket.getInputStream().bufferedReader().readLine().split(' ')[1]
                val body = release("v1.3.0").toByteArray()
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
            }
        }
        // releaseApi is set before the fragment is created, so the check goes to the local server.
        AboutFragment.releaseApi = "http://127.0.0.1:${server.localPort}/releases"
        val fragment = host(AboutFragment())
        assertEquals("1.2.0", fragment.findPreference<Preference>("appVersion")!!.summary)
        val check = fragment.findPreference<Preference>("checkUpdate")!!
        check.performClick()
        val offer = fragment.getString(R.string.update_available, "v1.3.0")
        waitUntil { check.summary == offer }
        // The stable check appended /latest to the configured base and made exactly one request.
        assertEquals(listOf("/releases/latest"), paths)
        val root = fragment.requireActivity().window.decorView
        // The snackbar appears after the summary changes, so the test waits for its action button
        // separately.
        waitUntil { root.findViewById<View>(MaterialR.id.snackbar_action) != null }
        assertEquals(offer, root.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        root.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        val opened = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened page is the release page for the offered tag.
        assertEquals("https://github.com/example-owner/SakuraBoxForAndroid/releases/tag/v1.3.0", opened.dataString)
        server.close()
    }

    /**
     * Each call of the fetch lambda takes the next queued page, so pages are listed in the order
     * the checker asks for them. One call more than the number listed throws from removeFirst.
     */
    private fun check(channel: ReleaseChannel, current: String, vararg pages: ReleasePage) = runBlocking {
        val queue = ArrayDeque(pages.toList())
        SakuraReleaseChecker { queue.removeFirst() }.check(channel, current)
    }

    @Test
    fun stableChannelRules() {
        // On the stable channel every page here has the flag false, so only this one page is read.
        fun latest(body: String) = check(ReleaseChannel.STABLE, "1.2.0", ReleasePage(200, body, false))
        // A release with the same version as the one installed gives Current.
        assertEquals(UpdateResult.Current, latest(release("v1.2.0")))
        // A draft is not offered, even at a much higher version.
        assertEquals(UpdateResult.NoRelease, latest(release("v9.0.0", draft = true)))
        // A tag that is not a version, or a pre-release tag on the stable channel, gives a VERSION
        // failure.
        assertEquals(UpdateResult.Failure(UpdateProblem.VERSION), latest(release("nightly")))
        assertEquals(UpdateResult.Failure(UpdateProblem.VERSION), latest(release("v1.3.0-beta1")))
        // The prerelease field is missing, and that counts as a JSON failure.
        assertEquals(UpdateResult.Failure(UpdateProblem.JSON), latest("""{"tag_name":"v1.3.0","draft":false}"""))
        // A 404 means there is no release at all, while a 500 is an API failure that carries the
        // code.
        assertEquals(UpdateResult.NoRelease, check(ReleaseChannel.STABLE, "1.2.0", ReleasePage(404, "", false)))
        assertEquals(UpdateResult.Failure(UpdateProblem.API, 500), check(ReleaseChannel.STABLE, "1.2.0", ReleasePage(500, "", false)))
        // No pages are queued, so the version error has to come before any fetch, because a fetch
        // would throw on the empty queue.
        assertEquals(UpdateResult.Failure(UpdateProblem.VERSION), check(ReleaseChannel.STABLE, "unknown"))
    }

    @Test
    fun previewChannelRules() {
        // The first page holds a draft beta with a higher number, the installed beta itself and a
        // stable v2.0.0. The second page holds beta10 and a prerelease tag that is not a version.
        val first = "[" + listOf(
            release("v9.0.0-beta1", draft = true, prerelease = true),
            release("v1.2.0-beta9", prerelease = true),
            release("v2.0.0"),
        ).joinToString(",") + "]"
        val second = "[" + listOf(release("v1.2.0-beta10", prerelease = true), release("latest", prerelease = true)).joinToString(",") + "]"
        // The first page is flagged true, and the checker goes on to read the second page. beta10
        // beats beta9 as a number, although "beta10" sorts before "beta9" as text. The draft is
        // skipped, v2.0.0 is not offered here, and the non-version tag is passed over.
        assertEquals(
            UpdateResult.Available("v1.2.0-beta10", "https://github.com/example-owner/SakuraBoxForAndroid/releases/tag/v1.2.0-beta10"),
            check(ReleaseChannel.PREVIEW, "1.2.0-beta9", ReleasePage(200, first, true), ReleasePage(200, second, false)),
        )
        // Without the flag only the first page is read, and the best remaining release equals the
        // installed version.
        assertEquals(UpdateResult.Current, check(ReleaseChannel.PREVIEW, "1.2.0-beta9", ReleasePage(200, first, false)))
        assertEquals(
            UpdateResult.Failure(UpdateProblem.VERSION),
            check(ReleaseChannel.PREVIEW, "1.2.0-beta9", ReleasePage(200, "[" + release("latest", prerelease = true) + "]", false)),
        )
        // A failing second page fails the whole check with its status code, even though the first
        // page was fine.
        assertEquals(UpdateResult.Failure(UpdateProblem.API, 404), check(ReleaseChannel.PREVIEW, "1.2.0-beta9", ReleasePage(200, first, true), ReleasePage(404, "", false)))
    }
}
