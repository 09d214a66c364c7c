/*
 * The service of the proxy mode: the core runs with its local inbounds and no TUN.
 */
package io.nekohasekai.sagernet.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder

class ProxyService : Service() {

    private val runner = BaseService.Runner(this, null)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = runner.onStartCommand()

    override fun onDestroy() {
        runner.onDestroy()
        super.onDestroy()
    }
}
