package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService

/**
 * The main screen's connect button: its icon, shown in its own colour, and its word (also its
 * description) follow the service state.
 */
class ServiceButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ExtendedFloatingActionButton(context, attrs) {

    init {
        iconTint = null
    }

    fun changeState(state: BaseService.State) {
        setIconResource(
            when {
                state.connected -> R.drawable.ic_service_active
                state == BaseService.State.Idle || state == BaseService.State.Stopped -> R.drawable.ic_service_idle
                else -> R.drawable.ic_service_busy
            }
        )
        text = context.getText(if (state.started) R.string.stop else R.string.connect)
        contentDescription = text
    }
}
