package io.nekohasekai.sagernet.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.bg.BaseService

/** The main screen's connect button: its icon and description follow the service state. */
class ServiceButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FloatingActionButton(context, attrs) {

    fun changeState(state: BaseService.State) {
        setImageResource(
            when {
                state.connected -> R.drawable.ic_service_active
                state == BaseService.State.Idle || state == BaseService.State.Stopped -> R.drawable.ic_service_idle
                else -> R.drawable.ic_service_busy
            }
        )
        contentDescription = context.getText(if (state.started) R.string.stop else R.string.connect)
    }
}
