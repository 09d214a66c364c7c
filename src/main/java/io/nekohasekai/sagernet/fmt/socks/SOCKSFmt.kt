/*
 * Outbound of a SOCKS5 bean.
 */
package io.nekohasekai.sagernet.fmt.socks

import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import moe.landaro.nb4a.SingBoxOptions

fun buildSingBoxOutboundSocksBean(bean: SOCKSBean): SingBoxOptions.Outbound {
    val option = SingBoxOptions.Outbound_SocksOptions().apply {
        type = "socks"
        server = bean.serverAddress
        server_port = bean.serverPort
        // Always SOCKS5; the bean has no version field.
        version = "5"
        // An empty username or password becomes null and is left out, so the outbound does not
        // authenticate.
        username = bean.username?.takeIf { it.isNotEmpty() }
        password = bean.password?.takeIf { it.isNotEmpty() }
    }
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
