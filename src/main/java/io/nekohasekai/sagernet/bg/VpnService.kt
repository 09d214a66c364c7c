/*
 * The service of the VPN mode. When the core asks for the TUN it builds the interface from the
 * plan (MTU, addresses, routes with the excluded ranges cut out, DNS servers, per-app packages),
 * and it keeps SagerNet.underlyingNetwork on the network under the VPN.
 */
package io.nekohasekai.sagernet.bg

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.ParcelFileDescriptor
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import java.net.InetAddress
import libcore.PlatformInterface
import android.net.VpnService as BaseVpnService

class VpnService : BaseVpnService(), PlatformInterface {

    private var tun: ParcelFileDescriptor? = null
    private val runner = BaseService.Runner(this, this) {
        tun?.close()
        tun = null
    }

    private val underlying = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            SagerNet.underlyingNetwork = network
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) setUnderlyingNetworks(arrayOf(network))
        }

        override fun onLost(network: Network) {
            if (SagerNet.underlyingNetwork == network) SagerNet.underlyingNetwork = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        DataStore.vpnService = this
        SagerNet.connectivity.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            underlying,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = runner.onStartCommand()

    override fun openTun(planJson: String): Int {
        val plan = VpnTunPlan.parse(planJson)
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(plan.mtu)
        for (address in plan.addresses) {
            val (host, length) = address.split('/')
            builder.addAddress(InetAddress.getByName(host), length.toInt())
        }
        // The plan holds numeric addresses only, so getByName does no lookup.
        for ((host, length) in plan.jsonRoutes()) builder.addRoute(InetAddress.getByName(host), length)
        for (server in plan.dnsServers()) builder.addDnsServer(InetAddress.getByName(server))
        // An app that is not installed has no traffic to route, so it is left out.
        for (name in plan.includePackages.orEmpty()) {
            try {
                builder.addAllowedApplication(name)
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        for (name in plan.excludePackages.orEmpty()) {
            try {
                builder.addDisallowedApplication(name)
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        val fd = builder.establish() ?: error("The VPN permission was not granted")
        tun = fd
        return fd.fd
    }

    override fun onRevoke() {
        runner.stop()
    }

    override fun onDestroy() {
        SagerNet.connectivity.unregisterNetworkCallback(underlying)
        SagerNet.underlyingNetwork = null
        runner.onDestroy()
        DataStore.vpnService = null
        super.onDestroy()
    }
}
