/*
 * Native outbound of a Hysteria bean: version 2 gives hysteria2, version 1 over UDP gives
 * hysteria. Other version 1 protocols run through an external plugin (see buildConfig).
 */
package io.nekohasekai.sagernet.fmt.hysteria

import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.fmt.v2ray.buildOutboundTLS
import moe.landaro.nb4a.SingBoxOptions

fun buildSingBoxOutboundHysteriaBean(bean: HysteriaBean, forTest: Boolean = false): SingBoxOptions.Outbound {
    // The same TLS object serves both versions, built from sni, alpn, certificates and
    // allowInsecure.
    val tls = buildOutboundTLS(bean.sni, bean.alpn, bean.certificates, bean.allowInsecure)
    // Any protocolVersion other than 2 gives a hysteria (version 1) outbound.
    val option = if (bean.protocolVersion == 2) SingBoxOptions.Outbound_Hysteria2Options().apply {
        type = "hysteria2"
        // An empty payload becomes null, so the password is left out.
        password = bean.authPayload?.takeIf { it.isNotEmpty() }
        if (!bean.obfuscation.isNullOrEmpty()) obfs = mapOf("type" to "salamander", "password" to bean.obfuscation)
        // A rate of 0 is left out rather than sent as 0.
        up_mbps = bean.uploadMbps?.takeIf { it > 0 }
        down_mbps = bean.downloadMbps?.takeIf { it > 0 }
        // Hysteria 2 takes no custom ALPN (ProtocolOptions.supportsCustomAlpn).
        this.tls = tls.apply { alpn = null }
    } else SingBoxOptions.Outbound_HysteriaOptions().apply {
        type = "hysteria"
        auth_str = bean.authPayload?.takeIf { it.isNotEmpty() }
        obfs = bean.obfuscation?.takeIf { it.isNotEmpty() }
        up_mbps = bean.uploadMbps
        down_mbps = bean.downloadMbps
        // Set only when true; otherwise the field is left unset.
        if (bean.disableMtuDiscovery == true) disable_mtu_discovery = true
        this.tls = tls
    }
    // The server is set after either branch, so both outbound types get it.
    option.server = bean.serverAddress
    option.server_port = bean.serverPort
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
