/*
 * A network that a TCP ping runs through: checkNetwork fails once the network is no longer the
 * one chosen, lookup resolves on it and createSocket returns a socket bound to it.
 */
package moe.landaro.nb4a.net

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.Socket

interface PingNetwork : Closeable {
    @Throws(IOException::class)
    fun checkNetwork()

    @Throws(IOException::class)
    fun lookup(host: String): Array<InetAddress>

    @Throws(IOException::class)
    fun createSocket(): Socket
}
