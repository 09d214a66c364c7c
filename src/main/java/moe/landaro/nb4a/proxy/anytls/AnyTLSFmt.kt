/*
 * Outbound of an AnyTLS bean. As for the V2Ray beans, Reality mode leaves the certificate,
 * insecure and ECH settings to the protocol options.
 */
package moe.landaro.nb4a.proxy.anytls

import io.nekohasekai.sagernet.fmt.ConnectionSecurity
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.fmt.v2ray.buildOutboundTLS
import moe.landaro.nb4a.SingBoxOptions

fun buildSingBoxOutboundAnyTLSBean(bean: AnyTLSBean): SingBoxOptions.Outbound {
    val reality = ConnectionSecurity.mode(bean) == ConnectionSecurity.Mode.REALITY
    val option = SingBoxOptions.Outbound_AnyTLSOptions().apply {
        type = "anytls"
        server = bean.serverAddress
        server_port = bean.serverPort
        password = bean.password
        tls = buildOutboundTLS(
            bean.sni, bean.alpn, bean.certificates, bean.allowInsecure, bean.utlsFingerprint,
            !bean.echConfig.isNullOrBlank(), bean.echConfig, reality,
        )
    }
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
