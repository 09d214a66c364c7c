/*
 * Pins network tests to one Android Network chosen at acquire time and runs DNS lookups, socket
 * binding and a resolver through only that network. The companion picks the network, registers a
 * connectivity callback for internet networks including VPNs, and runs one check before returning
 * the context. Every operation calls checkNetwork before and after using the network. Each check
 * reselects a network and compares the result with the pinned selection, so a changed choice, lost
 * capabilities or a lost or blocked callback invalidates the shared state and reports the error
 * through onFailure. close invalidates the state, unregisters the callback and does nothing on
 * later calls.
 */
package moe.landaro.nb4a.net

import android.annotation.TargetApi
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.DataStore
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import libcore.TestNetworkControl

/**
 * The constructor is private, so instances come only from acquire or acquireForTcp, which register
 * the callback and run the first check.
 */
class TestNetworkContext private constructor(
    private val network: Network,
    private val selection: TestNetworkSelection<Network>,
    private val onFailure: (IOException) -> Unit,
) : TestNetworkControl, PingNetwork {
    /**
     * All operations and callbacks share this state; fail and close invalidate it, and the check
     * and guard calls consult it.
     */
    private val state = PinnedTestNetworkState()
    /**
     * Makes close run once and stops fail from calling onFailure after close.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Set only after registerNetworkCallback succeeds, so close never unregisters a callback that
     * was not registered.
     */
    private var registered = false

    private val connectivity = SagerNet.connectivity

    /**
     * Below API 23 the hash code is used instead; acquireForTcp rejects a handle of 0.
     */
    private val handle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        network.networkHandle
    } else {
        network.hashCode().toLong()
    }

    /**
     * Both the network supplier and networkHandle run checkNetwork first, so the resolver stops
     * handing out the network once the context is invalid.
     */
    val resolver: NetworkLocalResolver = object : NetworkLocalResolver({
        checkNetwork()
        network
    }, false) {
        override fun networkHandle(): Long {
            checkNetwork()
            return handle
        }
    }

    /**
     * The callback is registered for every internet network, not just the pinned one, because a
     * change on any network can change which network selectNetwork picks.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            recheck()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            recheck()
        }

        override fun onLost(network: Network) {
            if (network == this@TestNetworkContext.network) {
                fail("Test network was lost")
            } else {
                recheck()
            }
        }

        // Only a change to blocked on the pinned network fails the context; a change back to
        // unblocked is ignored.
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            if (network == this@TestNetworkContext.network && blocked) {
                fail("Test network is blocked for this application")
            }
        }
    }

    @Throws(IOException::class)
    override fun checkNetwork() {
        // An already invalid context fails here without reselecting networks.
        state.check()
        try {
            // Compares the selection pinned at acquire time with a fresh one, so a switch to
            // another network counts as a failure.
            TestNetworkPolicy.checkPinned(selection, selectNetwork())
            if (!eligible(connectivity.getNetworkCapabilities(network)) ||
                connectivity.getLinkProperties(network) == null
            ) {
                throw IOException("Test network is unavailable")
            }
        } catch (e: IOException) {
            // The catch does not rethrow; the error reaches the caller through the closing
            // state.check after fail has invalidated the state.
            fail(e.message ?: "Test network is unavailable")
        }
        state.check()
    }

    @Throws(IOException::class)
    override fun lookup(host: String): Array<InetAddress> = state.guard {
        checkNetwork()
        // The second check discards a result if the network changed during the lookup.
        val result = network.getAllByName(host)
        checkNetwork()
        result
    }

    @TargetApi(23)
    @Throws(IOException::class)
    override fun bindSocket(fd: Int) {
        state.guard {
            checkNetwork()
            // fromFd duplicates the descriptor, so binding the duplicate binds the caller's
            // socket, and use closes only the duplicate.
            ParcelFileDescriptor.fromFd(fd).use { descriptor ->
                network.bindSocket(descriptor.fileDescriptor)
            }
            checkNetwork()
        }
    }

    @Throws(IOException::class)
    override fun createSocket(): Socket {
        // The socket is created outside the guard so that any failure, including one raised by the
        // guard, still closes it before rethrowing.
        val socket = Socket()
        try {
            return state.guard {
                checkNetwork()
                network.bindSocket(socket)
                checkNetwork()
                socket
            }
        } catch (e: Exception) {
            socket.close()
            throw e
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        state.invalidate(IOException("Test network context closed"))
        if (registered) {
            registered = false
            connectivity.unregisterNetworkCallback(callback)
        }
    }

    private fun fail(message: String) {
        val error = IOException(message)
        // onFailure runs only when invalidate returns true and the context is not closed.
        if (!closed.get() && state.invalidate(error)) onFailure(error)
    }

    /**
     * Callback threads swallow the exception; fail has already reported it through onFailure.
     */
    private fun recheck() {
        try {
            checkNetwork()
        } catch (_: IOException) {
        }
    }

    companion object {
        private fun eligible(capabilities: NetworkCapabilities?): Boolean {
            return capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        private fun selectNetwork(): TestNetworkSelection<Network> {
            val manager = SagerNet.connectivity
            // True when a VPN service object exists, or when the mode is vpn and the service is
            // started or stopping; below API 30 it decides VPN trust.
            val vpnRunning = DataStore.vpnService != null || (
                DataStore.serviceMode == "vpn" &&
                    (
                        DataStore.serviceState.started ||
                            DataStore.serviceState == BaseService.State.Stopping
                        )
                )
            val networks = manager.allNetworks.toList()
            // Below API 23 the active network is the single connected network whose type matches
            // the active info; no match or several matches give null.
            val active = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.activeNetwork
            } else {
                val activeInfo = manager.activeNetworkInfo
                networks.filter {
                    val info = manager.getNetworkInfo(it)
                    activeInfo != null && info != null && info.isConnected &&
                        info.type == activeInfo.type
                }.singleOrNull()
            }
            // Alternatives keep their order: active first, then the underlying network, then all
            // networks, with duplicates removed at their first position.
            return TestNetworkPolicy.select(
                active = active?.let { manager.selectNetworkCandidate(vpnRunning, it) },
                alternatives = listOfNotNull(active, SagerNet.underlyingNetwork)
                    .plus(networks)
                    .distinct()
                    .map { manager.selectNetworkCandidate(vpnRunning, it) },
                vpnRunning = vpnRunning,
            )
        }

        private fun ConnectivityManager.selectNetworkCandidate(
            vpnRunning: Boolean,
            network: Network,
        ): TestNetworkCandidate<Network> {
            val capabilities = getNetworkCapabilities(network)
            // A network counts as a VPN if it has VPN transport or lacks NOT_VPN; null
            // capabilities make it a non-VPN without internet.
            val vpn = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true ||
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == false
            return TestNetworkCandidate(
                network = network,
                usable = eligible(capabilities) && getLinkProperties(network) != null,
                vpn = vpn,
                // On API 30+ a VPN is trusted only when this app owns it.
                ownedByApp = if (vpn) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        capabilities?.ownerUid == Process.myUid()
                    } else {
                        // Below API 30 trust follows vpnRunning.
                        vpnRunning
                    }
                } else {
                    false
                },
            )
        }

        @Throws(IOException::class)
        fun acquire(onFailure: (IOException) -> Unit): TestNetworkContext {
            // network.bindSocket(FileDescriptor) exists only from API 23, so older devices are
            // rejected before any network is selected.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw IOException(
                    "Independent URL Test network binding requires Android API 23 or later; " +
                        "API 21/22 has no supported FileDescriptor binding API",
                )
            } else {
                acquireForTcp(onFailure)
            }
        }

        /**
         * This function does no API level check. The order matters: select, build, reject a zero
         * handle, register, mark registered, then check. Any exception closes the context, which
         * unregisters the callback only if registration finished, and then rethrows.
         */
        fun acquireForTcp(onFailure: (IOException) -> Unit): TestNetworkContext {
            val connectivity = SagerNet.connectivity
            val selected = selectNetwork()
            val context = TestNetworkContext(selected.network, selected, onFailure)
            try {
                if (context.handle == 0L) throw IOException("Test network handle is unspecified")
                // Removing NOT_VPN lets VPN networks trigger the callback as well.
                connectivity.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    context.callback,
                )
                context.registered = true
                context.checkNetwork()
                return context
            } catch (t: Exception) {
                context.close()
                throw t
            }
        }
    }
}
