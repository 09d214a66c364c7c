/*
 * The core's local DNS transport backed by an Android Network: lookups run on the network the
 * supplier returns. When it returns null, fallback decides: true resolves through the system
 * default, false fails, so a test pinned to one network never leaks onto another.
 */
package moe.landaro.nb4a.net

import android.net.Network
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import libcore.LocalDNSTransport

open class NetworkLocalResolver(
    private val supplier: () -> Network?,
    private val fallback: Boolean,
) : LocalDNSTransport {

    override fun networkHandle(): Long = supplier()?.networkHandle ?: 0L

    override fun lookup(network: String, domain: String): String {
        val target = supplier()
        val all = when {
            target != null -> target.getAllByName(domain)
            fallback -> InetAddress.getAllByName(domain)
            else -> throw UnknownHostException("No network to resolve $domain")
        }
        val addresses = all.filter {
            when (network) {
                "ip4" -> it is Inet4Address
                "ip6" -> it is Inet6Address
                else -> true
            }
        }
        if (addresses.isEmpty()) throw UnknownHostException("No $network address for $domain")
        return addresses.joinToString(",") { it.hostAddress.orEmpty() }
    }
}
