/*
 * Holds a parsed DNS server address; fields a scheme does not use stay null.
 */
package io.nekohasekai.sagernet.fmt

data class DnsServerAddress(
    val type: String,
    val server: String? = null,
    val serverPort: Int? = null,
    val path: String? = null,
    val interfaceName: String? = null,
)
