/*
 * Native outbound of a TUIC version 5 bean; version 4 runs through an external plugin (see
 * buildConfig).
 */
package io.nekohasekai.sagernet.fmt.tuic

import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.fmt.v2ray.buildOutboundTLS
import moe.landaro.nb4a.SingBoxOptions

fun buildSingBoxOutboundTuicBean(bean: TuicBean, forTest: Boolean = false): SingBoxOptions.Outbound {
    val option = SingBoxOptions.Outbound_TUICOptions().apply {
        type = "tuic"
        server = bean.serverAddress
        server_port = bean.serverPort
        // The uuid is passed as it is, even when empty. The password, congestion control and relay
        // mode become null when empty or blank, so those options are omitted.
        uuid = bean.uuid
        password = bean.password?.takeIf { it.isNotEmpty() }
        congestion_control = bean.congestionController?.takeIf { it.isNotBlank() }
        udp_relay_mode = bean.udpRelayMode?.takeIf { it.isNotBlank() }
        // Only the first four TLS arguments are given, so the rest keep their defaults: TLS is
        // enabled with no uTLS, no ECH and no Reality handling.
        tls = buildOutboundTLS(bean.sni, bean.alpn, bean.certificates, bean.allowInsecure)
    }
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
