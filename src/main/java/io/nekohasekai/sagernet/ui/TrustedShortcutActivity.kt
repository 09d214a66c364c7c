/*
 * Carries out a shortcut request that a confirmation prompt (or this app) allowed: reads the
 * operation and profile from the intent, runs it once through ShortcutExecution against the
 * service state, and finishes. Not exported, so only this app can launch it.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.shortcut.ShortcutEffects
import io.nekohasekai.sagernet.shortcut.ShortcutExecution
import io.nekohasekai.sagernet.shortcut.ShortcutIntents
import io.nekohasekai.sagernet.shortcut.ShortcutOperation

class TrustedShortcutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated instance has already run its request.
        val request = if (savedInstanceState == null) {
            ShortcutOperation.fromAction(intent.action)?.let { ShortcutIntents.read(intent, it) }
        } else {
            null
        }
        if (request != null) {
            val state = DataStore.serviceState
            val runMatches = (state == BaseService.State.Idle || state == BaseService.State.Stopped) &&
                (DataStore.serviceMode != "vpn" || VpnService.prepare(this) == null)
            ShortcutExecution(request).execute(state.started, runMatches, object : ShortcutEffects {
                override fun getSelectedProfile() = DataStore.selectedProxy

                override fun profileExists(id: Long) = SagerDatabase.proxyDao.getById(id) != null

                override fun selectProfile(id: Long) {
                    DataStore.selectedProxy = id
                }

                override fun start() = SagerNet.startService()

                override fun stop() = SagerNet.stopService()

                // The new profile is selected first, so it is the one reloaded.
                override fun reload() = SagerNet.reloadService(DataStore.selectedProxy)
            })
        }
        finish()
    }
}
