/*
 * Shows the service state as one line in a child TextView with id status. changeState picks its
 * text, and every state other than Connecting, Connected and Stopping reads as not connected.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService

/** The bar under the main screen: its status line names the service state. */
class StatsBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    fun changeState(state: BaseService.State) {
        // The status view is looked up on each call; if there is no such child, the !! throws
        // NullPointerException.
        findViewById<TextView>(R.id.status)!!.setText(
            when (state) {
                BaseService.State.Connecting -> R.string.connecting
                BaseService.State.Connected -> R.string.vpn_connected
                BaseService.State.Stopping -> R.string.stopping
                else -> R.string.not_connected
            }
        )
    }
}
