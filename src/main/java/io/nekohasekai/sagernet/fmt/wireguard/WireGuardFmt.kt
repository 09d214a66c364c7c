/*
 * Endpoint of a WireGuard bean: one peer at the bean's server that carries all traffic. The
 * reserved field is three bytes written as "1,2,3".
 */
package io.nekohasekai.sagernet.fmt.wireguard

import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.fmt.v2ray.listLines
import moe.landaro.nb4a.SingBoxOptions

fun buildSingBoxEndpointWireGuardBean(bean: WireGuardBean): SingBoxOptions.Endpoint_WireGuardOptions {
    val option = SingBoxOptions.Endpoint_WireGuardOptions().apply {
        type = "wireguard"
        address = bean.localAddress.listLines()
        private_key = bean.privateKey
        mtu = bean.mtu?.takeIf { it > 0 }
        peers = listOf(SingBoxOptions.Peer_WireGuardOptions().apply {
            address = bean.serverAddress
            port = bean.serverPort
            public_key = bean.peerPublicKey
            pre_shared_key = bean.peerPreSharedKey?.takeIf { it.isNotBlank() }
            allowed_ips = listOf("0.0.0.0/0", "::/0")
            reserved = bean.reserved.listLines()?.map { it.toInt() }
        })
    }
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
