/*
 * Reads a TUN interface plan from JSON with Gson, then derives the route list and DNS servers for
 * an Android VPN. parse rejects plans without a positive MTU or any address. jsonRoutes takes the
 * included prefixes, subtracts each excluded prefix by recursive halving, and returns address and
 * prefix-length pairs. dnsServers uses the explicit DNS list, or otherwise the address just after
 * each family's first interface address.
 */
package io.nekohasekai.sagernet.bg

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException

class VpnTunPlan {
    @SerializedName("MTU")
    var mtu = 0

    @SerializedName("Inet4Address")
    var ipv4: List<String>? = null

    @SerializedName("Inet6Address")
    var ipv6: List<String>? = null

    @SerializedName("AutoRoute")
    var autoRoute = false

    @SerializedName("Inet4RouteAddress")
    var routes4: List<String>? = null

    @SerializedName("Inet6RouteAddress")
    var routes6: List<String>? = null

    @SerializedName("Inet4RouteExcludeAddress")
    var exclude4: List<String>? = null

    @SerializedName("Inet6RouteExcludeAddress")
    var exclude6: List<String>? = null

    @SerializedName("DNSAddress")
    var dns: List<String>? = null

    @SerializedName("DNSMode")
    var dnsMode: String? = null

    @SerializedName("IncludePackage")
    var includePackages: List<String>? = null

    @SerializedName("ExcludePackage")
    var excludePackages: List<String>? = null

    val hasIpv4 get() = !ipv4.isNullOrEmpty()
    val hasIpv6 get() = !ipv6.isNullOrEmpty()
    /**
     * IPv4 entries come first, then IPv6, with null lists treated as empty.
     */
    val addresses get() = (ipv4 ?: emptyList()) + (ipv6 ?: emptyList())

    @Throws(UnknownHostException::class)
    fun jsonRoutes(): List<Pair<String, Int>> {
        data class Prefix(val start: BigInteger, val bits: Int, val length: Int) {
            val end: BigInteger get() = start.add(BigInteger.ONE.shiftLeft(bits - length)).subtract(BigInteger.ONE)
        }

        fun parsePrefix(value: String): Prefix {
            val pieces = value.split('/')
            // Only literal addresses are accepted, so no name lookup happens
            require(pieces.size == 2 && pieces[0].matches(Regex("[0-9A-Fa-f:.]+"))) {
                "Expected numeric route prefix"
            }
            val bytes = InetAddress.getByName(pieces[0]).address
            val bits = bytes.size * 8
            val length = pieces[1].toInt()
            require(length in 0..bits)
            val hostBits = bits - length
            val start = BigInteger(1, bytes).shiftRight(hostBits).shiftLeft(hostBits)
            return Prefix(start, bits, length)
        }

        // Splits the source into halves until the removed range is cut out
        fun subtractPrefix(source: Prefix, remove: Prefix): List<Prefix> {
            // Prefixes of different families (32 versus 128 bits) or disjoint ranges leave the
            // source untouched.
            if (source.bits != remove.bits || source.end < remove.start || source.start > remove.end) return listOf(source)
            if (remove.start <= source.start && remove.end >= source.end) return emptyList()
            val length = source.length + 1
            val left = Prefix(source.start, source.bits, length)
            val right = Prefix(
                source.start.add(BigInteger.ONE.shiftLeft(source.bits - length)),
                source.bits,
                length,
            )
            return subtractPrefix(left, remove) + subtractPrefix(right, remove)
        }

        if (!autoRoute) return emptyList()
        // Without explicit routes, a default route is added for each family that has an address;
        // the set drops prefixes that are equal once their host bits are cleared.
        var included = ((routes4 ?: emptyList()) + (routes6 ?: emptyList())).ifEmpty {
            listOfNotNull(if (hasIpv4) "0.0.0.0/0" else null, if (hasIpv6) "::/0" else null)
        }.map { parsePrefix(it) }.toSet().toList()
        for (item in ((exclude4 ?: emptyList()) + (exclude6 ?: emptyList()))) {
            val next = buildList {
                for (source in included) addAll(subtractPrefix(source, parsePrefix(item)))
            }
            // The cap is checked after each exclusion, before the list grows further.
            require(next.size <= 4_096) { "Too many Android VPN routes" }
            included = next
        }
        return included.map { prefix ->
            val bytes = prefix.start.toByteArray().takeLast(prefix.bits / 8).toByteArray()
            Pair(
                InetAddress.getByAddress(ByteArray(prefix.bits / 8 - bytes.size) + bytes).hostAddress,
                prefix.length,
            )
        }
    }

    fun dnsServers(): List<String> {
        // A non-empty explicit DNS list is returned as is.
        dns?.takeIf { it.isNotEmpty() }?.let { return it }
        return listOfNotNull(ipv4?.firstOrNull(), ipv6?.firstOrNull()).mapNotNull { cidr ->
            val (address, hostBitsString) = cidr.split('/')
            val bytes = InetAddress.getByName(address).address
            val hostBits = bytes.size * 8 - hostBitsString.toInt()
            val value = BigInteger(1, bytes)
            val mask = BigInteger.ONE.shiftLeft(hostBits).subtract(BigInteger.ONE)
            if (hostBits != 0 && value.and(mask) != mask) {
                val next = value.add(BigInteger.ONE)
                    .toByteArray()
                    .takeLast(bytes.size)
                    .toByteArray()
                InetAddress.getByAddress(ByteArray(bytes.size - next.size) + next).hostAddress
            } else {
                null
            }
        }
    }

    companion object {
        fun parse(json: String): VpnTunPlan {
            val plan = Gson().fromJson(json, VpnTunPlan::class.java)
            require(plan.mtu > 0 && plan.addresses.isNotEmpty()) { "TUN requires MTU and at least one address" }
            return plan
        }
    }
}
