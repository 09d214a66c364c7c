/*
 * Measures how long a TCP connect to host and port takes over a network from acquireNetwork,
 * returning elapsed milliseconds. A child coroutine on Dispatchers.IO does the blocking work while
 * suspendCancellableCoroutine waits for its result. Three atomic references share the socket, the
 * network and the first network failure between that worker, the failure callback and the
 * cancellation handler. Cancellation or a reported failure closes the socket to interrupt a
 * blocked connect.
 */
package moe.landaro.nb4a.net

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun measureTcpPing(
    host: String,
    port: Int,
    timeout: Int,
    acquireNetwork: ((IOException) -> Unit) -> PingNetwork,
    elapsedMillis: () -> Long,
): Int = coroutineScope {
    suspendCancellableCoroutine { continuation ->
        val socketReference = AtomicReference<Socket?>()
        val networkReference = AtomicReference<PingNetwork?>()
        val networkFailure = AtomicReference<IOException?>()

        // Closing the socket and network here makes a blocked connect on the IO thread return
        // early rather than wait out its timeout.
        continuation.invokeOnCancellation {
            socketReference.closeQuietly()
            networkReference.get()?.close()
        }

        launch(Dispatchers.IO) {
            try {
                // Keep only the first reported network failure and abort the pending connect
                val network = acquireNetwork { failure ->
                    while (!networkFailure.compareAndSet(null, failure)) {
                        if (networkFailure.get() != null) break
                    }
                    socketReference.closeQuietly()
                }
                networkReference.set(network)
                val measured = network.use { testNetwork ->
                    ensureActive()
                    testNetwork.checkNetwork()
                    val address = testNetwork.lookup(host).firstOrNull()
                        ?: throw UnknownHostException("Test network returned no address")
                    ensureActive()
                    testNetwork.createSocket().also { socket ->
                        socketReference.set(socket)
                    }.use { socket ->
                        ensureActive()
                        testNetwork.checkNetwork()
                        socket.soTimeout = timeout
                        socket.bind(InetSocketAddress(0))
                        // Only the connect is timed, because lookup and bind finish before this
                        // reading; readings of 1000 and 1042 give 42.
                        val operationStartTime = elapsedMillis()
                        socket.connect(
                            InetSocketAddress(address, port),
                            timeout,
                        )
                        val elapsedTime = elapsedMillis() - operationStartTime
                        ensureActive()
                        testNetwork.checkNetwork()
                        elapsedTime.toInt()
                    }
                }
                continuation.resume(measured)
            } catch (error: Exception) {
                // After cancellation the continuation is no longer active, so the exception is
                // dropped. Otherwise a recorded network failure is reported instead of the socket
                // error it caused by closing the socket.
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        networkFailure.get() ?: error,
                    )
                }
            } finally {
                socketReference.closeQuietly()
            }
        }
    }
}

/**
 * IOException is swallowed because cancellation, the failure callback and finally may all close
 * the same socket.
 */
private fun AtomicReference<Socket?>.closeQuietly() {
    try {
        get()?.close()
    } catch (ignored: IOException) {
    }
}
