/*
 * Lets Robolectric tests host any fragment in a bare AppCompatActivity, and wait on background
 * work by idling the main looper between polls.
 */
package io.nekohasekai.sagernet.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object ToolsTestSupport {
    /** Runs the main looper until the condition holds, giving background work up to 20 s. */
    fun waitUntil(condition: () -> Boolean) {
        // 400 rounds of 50 ms come to about 20 s. The looper is idled before each check so that
        // posted results are applied.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("condition not reached")
    }

    /**
     * Collects the text of every TextView, depth-first in child order.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : Fragment> host(fragment: T): T {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow makes the fragment's view exist as soon as host returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }
}
