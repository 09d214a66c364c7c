/*
 * The quick-settings tile: a click starts or stops the service, and the icon and tile state
 * follow the service state while the tile is shown.
 */
package io.nekohasekai.sagernet.bg

import android.net.VpnService
import android.service.quicksettings.Tile
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import moe.landaro.nb4a.utils.TileIcons
import android.service.quicksettings.TileService as BaseTileService

class TileService : BaseTileService() {

    private val listener: (BaseService.State) -> Unit = { update(it) }

    override fun onStartListening() {
        super.onStartListening()
        BaseService.stateListeners += listener
        update(DataStore.serviceState)
    }

    override fun onStopListening() {
        BaseService.stateListeners -= listener
        super.onStopListening()
    }

    override fun onClick() {
        val state = DataStore.serviceState
        if (state.started) {
            SagerNet.stopService()
        } else if (state != BaseService.State.Stopping &&
            (DataStore.serviceMode != "vpn" || VpnService.prepare(this) == null)
        ) {
            // Without the VPN consent, which only an activity can ask for, the tile does nothing.
            SagerNet.startService()
        }
    }

    private fun update(state: BaseService.State) {
        val tile = qsTile ?: return
        when {
            state.connected -> {
                tile.icon = TileIcons.active(this)
                tile.state = Tile.STATE_ACTIVE
            }
            state.started || state == BaseService.State.Stopping -> {
                tile.icon = TileIcons.busy(this)
                tile.state = Tile.STATE_UNAVAILABLE
            }
            else -> {
                tile.icon = TileIcons.idle(this)
                tile.state = Tile.STATE_INACTIVE
            }
        }
        tile.updateTile()
    }
}
