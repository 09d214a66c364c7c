/*
 * Sends a STUN binding request to the server typed in and shows the mapped address it reports,
 * or why the test failed. The request runs off the main thread.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libcore.Libcore

class StunActivity : ThemedActivity() {
    private lateinit var server: EditText
    private lateinit var result: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_stun)
        server = findViewById(R.id.stun_server)
        result = findViewById(R.id.stun_result)
        // ScreenClickListener id 0 casts its target to StunActivity and hands the clicked view on
        // to startTest, so that view is the start button itself.
        findViewById<View>(R.id.stun_start).setOnClickListener(ScreenClickListener(0, this))
    }

    companion object {
        @JvmStatic
        fun startTest(activity: StunActivity, view: View) {
            // The server is read and trimmed on the main thread before the coroutine starts, so
            // edits made while the test runs do not change this test's server.
            val server = activity.server.text.toString().trim()
            // The button stays disabled until a result is shown, so a second test cannot start
            // while one is still running.
            view.isEnabled = false
            activity.result.setText(R.string.stun_running)
            activity.lifecycleScope.launch {
                // withContext returns the chosen message, and lifecycleScope assigns it on the
                // main thread; if the activity is destroyed first, the coroutine is cancelled and
                // nothing is written.
                activity.result.text = withContext(Dispatchers.IO) {
                    try {
                        activity.getString(R.string.stun_mapped, Libcore.stunTest(server))
                    } catch (e: Exception) {
                        // Any exception from stunTest becomes the failure text; one without a
                        // message is shown by its toString, which names its class.
                        activity.getString(R.string.stun_failed, e.message ?: e.toString())
                    }
                }
                // The exception is caught inside withContext, so the button is enabled again after
                // either a success or a failure.
                view.isEnabled = true
            }
        }
    }
}
