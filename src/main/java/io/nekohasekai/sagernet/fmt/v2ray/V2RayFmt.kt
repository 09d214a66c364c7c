/*
 * Outbounds of the V2Ray-family beans (VMess/VLESS, Trojan, HTTP, ShadowTLS) and their TLS block.
 * In Reality mode the certificate, insecure and ECH settings are left out: the Reality keys come
 * from the protocol options (ConnectionSecurity.effectiveOptions) that applyTo merges on top.
 */
package io.nekohasekai.sagernet.fmt.v2ray

import io.nekohasekai.sagernet.fmt.ConnectionSecurity
import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import io.nekohasekai.sagernet.fmt.http.HttpBean
import io.nekohasekai.sagernet.fmt.trojan.TrojanBean
import moe.landaro.nb4a.SingBoxOptions
import moe.landaro.nb4a.proxy.shadowtls.ShadowTLSBean

/**
 * Splits on commas and line breaks, trims each part and drops empty ones, so "a, b\n\nc" gives [a,
 * b, c]. Null, "" or " , " give null, so callers can assign the result straight to an optional
 * list.
 */
internal fun String?.listLines(): List<String>? =
    this?.split(',', '\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }

/** Null when the bean connects without security (ShadowTLS always speaks TLS). */
fun buildSingBoxOutboundTLS(bean: StandardV2RayBean, forTest: Boolean = false): SingBoxOptions.OutboundTLSOptions? {
    val mode = ConnectionSecurity.mode(bean)
    if (mode == ConnectionSecurity.Mode.NONE && bean !is ShadowTLSBean) return null
    // Unlike the TUIC builder, this call passes the full set of bean fields. enableECH is compared
    // with true, so a null value counts as off.
    return buildOutboundTLS(
        bean.sni, bean.alpn, bean.certificates, bean.allowInsecure, bean.utlsFingerprint,
        bean.enableECH == true, bean.echConfig, mode == ConnectionSecurity.Mode.REALITY,
    )
}

/** The TLS block of an outbound; under Reality it carries no certificate, insecure or ECH. */
internal fun buildOutboundTLS(
    sni: String?, alpn: String?, certificates: String?, allowInsecure: Boolean?,
    utlsFingerprint: String? = null, ech: Boolean = false, echConfig: String? = null, reality: Boolean = false,
) = SingBoxOptions.OutboundTLSOptions().apply {
    // TLS is enabled unconditionally here; callers that want no TLS return null before calling
    // this.
    enabled = true
    server_name = sni?.takeIf { it.isNotBlank() }
    this.alpn = alpn.listLines()
    // The uTLS block sits outside the Reality check, so a fingerprint applies in both modes.
    if (!utlsFingerprint.isNullOrBlank()) utls = SingBoxOptions.OutboundUTLSOptions().apply {
        enabled = true
        fingerprint = utlsFingerprint
    }
    if (!reality) {
        // insecure is set only when the setting is true, so false leaves the field unset rather
        // than writing false.
        if (allowInsecure == true) insecure = true
        certificate = certificates?.takeIf { it.isNotBlank() }
        if (ech) this.ech = SingBoxOptions.OutboundECHOptions().apply {
            enabled = true
            // A config of "X\n\nY" gives two entries. An empty config leaves config null while ECH
            // stays enabled.
            config = echConfig?.lines()?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
        }
    }
}

/**
 * Blank host and path are turned into null first, so every branch can assign them directly.
 * Returns null for tcp and for any type not listed, so the outbound gets no transport block.
 */
private fun buildTransport(bean: StandardV2RayBean): SingBoxOptions.V2RayTransportOptions? {
    val host = bean.host?.takeIf { it.isNotBlank() }
    val path = bean.path?.takeIf { it.isNotBlank() }
    return when (bean.type) {
        "ws" -> SingBoxOptions.V2RayTransportOptions().apply {
            type = "ws"
            this.path = path
            if (host != null) headers = mapOf("Host" to host)
        }

        "http" -> SingBoxOptions.V2RayTransportOptions().apply {
            type = "http"
            // The HTTP transport takes a host list, so "a.com,b.com" becomes two hosts.
            this.host = host.listLines()
            this.path = path
        }

        "httpupgrade" -> SingBoxOptions.V2RayTransportOptions().apply {
            type = "httpupgrade"
            this.host = host
            this.path = path
        }

        "grpc" -> SingBoxOptions.V2RayTransportOptions().apply {
            type = "grpc"
            // gRPC has no path option, so the bean's path is used as the service name.
            service_name = path
        }

        "quic" -> SingBoxOptions.V2RayTransportOptions().apply { type = "quic" }
        else -> null
    }
}

/** A URL test opens one connection, so it goes without multiplex. */
fun buildSingBoxOutboundStandardV2RayBean(bean: StandardV2RayBean, forTest: Boolean = false): SingBoxOptions.Outbound {
    // The multiplex options are built once and shared by the Trojan, VLESS and VMess branches; the
    // HTTP and ShadowTLS branches never set them. forTest turns them off even when enableMux is
    // true.
    val multiplex = if (bean.enableMux == true && !forTest) {
        SingBoxOptions.OutboundMultiplexOptions().apply { enabled = true }
    } else null
    val option = when (bean) {
        is HttpBean -> SingBoxOptions.Outbound_HTTPOptions().apply {
            type = "http"
            username = bean.username?.takeIf { it.isNotEmpty() }
            password = bean.password?.takeIf { it.isNotEmpty() }
            tls = buildSingBoxOutboundTLS(bean, forTest)
        }

        is TrojanBean -> SingBoxOptions.Outbound_TrojanOptions().apply {
            type = "trojan"
            // The Trojan password is passed even when empty, unlike the HTTP and ShadowTLS
            // passwords, which become null.
            password = bean.password
            tls = buildSingBoxOutboundTLS(bean, forTest)
            transport = buildTransport(bean)
            this.multiplex = multiplex
        }

        is VMessBean -> if (bean.isVLESS == true) SingBoxOptions.Outbound_VLESSOptions().apply {
            type = "vless"
            uuid = bean.uuid
            tls = buildSingBoxOutboundTLS(bean, forTest)
            transport = buildTransport(bean)
            this.multiplex = multiplex
        } else SingBoxOptions.Outbound_VMessOptions().apply {
            type = "vmess"
            uuid = bean.uuid
            alter_id = bean.alterId
            // A blank encryption leaves the VMess security option unset.
            security = bean.encryption?.takeIf { it.isNotBlank() }
            tls = buildSingBoxOutboundTLS(bean, forTest)
            transport = buildTransport(bean)
            this.multiplex = multiplex
        }

        is ShadowTLSBean -> SingBoxOptions.Outbound_ShadowTLSOptions().apply {
            type = "shadowtls"
            version = bean.version
            password = bean.password?.takeIf { it.isNotEmpty() }
            tls = buildSingBoxOutboundTLS(bean, forTest)
        }

        else -> throw IllegalArgumentException("Unsupported profile type ${bean.javaClass.simpleName}")
    }
    // Server and port are set once on the common outbound type after the when, so each branch
    // fills only its protocol fields.
    option.server = bean.serverAddress
    option.server_port = bean.serverPort
    // applyTo runs after every field is set, so its options win. The custom config is attached
    // last.
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
