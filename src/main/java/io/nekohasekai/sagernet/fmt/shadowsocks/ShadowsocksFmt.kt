/*
 * Outbound of a Shadowsocks bean.
 */
package io.nekohasekai.sagernet.fmt.shadowsocks

import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import moe.landaro.nb4a.SingBoxOptions

fun buildSingBoxOutboundShadowsocksBean(bean: ShadowsocksBean): SingBoxOptions.Outbound {
    val option = SingBoxOptions.Outbound_ShadowsocksOptions().apply {
        type = "shadowsocks"
        server = bean.serverAddress
        server_port = bean.serverPort
        // The method and password are passed as stored, even when empty.
        method = bean.method
        password = bean.password
    }
    // Applied once the fields above are set on the outbound.
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
