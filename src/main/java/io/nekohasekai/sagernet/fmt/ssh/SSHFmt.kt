/*
 * Outbound of an SSH bean; the public key field holds the accepted host keys, one a line.
 */
package io.nekohasekai.sagernet.fmt.ssh

import io.nekohasekai.sagernet.fmt.NodeJson
import io.nekohasekai.sagernet.fmt.ProtocolOptions
import moe.landaro.nb4a.SingBoxOptions

/**
 * Empty or blank strings become null so that those options are left out. The password and
 * passphrase are checked with isNotEmpty, but the private key is checked with isNotBlank.
 */
fun buildSingBoxOutboundSSHBean(bean: SSHBean): SingBoxOptions.Outbound {
    val option = SingBoxOptions.Outbound_SSHOptions().apply {
        type = "ssh"
        server = bean.serverAddress
        server_port = bean.serverPort
        user = bean.username?.takeIf { it.isNotEmpty() }
        password = bean.password?.takeIf { it.isNotEmpty() }
        private_key = bean.privateKey?.takeIf { it.isNotBlank() }
        private_key_passphrase = bean.privateKeyPassphrase?.takeIf { it.isNotEmpty() }
        // Splitting on line breaks and dropping blank lines turns "A\n\nB" into [A, B]. A field
        // holding only blank lines gives an empty list, which takeIf turns into null, so no
        // host_key is set.
        host_key = bean.publicKey?.lines()?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
    }
    // applyTo runs after the protocol fields are filled, so what it merges sits on top of them.
    // The custom config is attached last.
    ProtocolOptions.applyTo(option, bean)
    option._hack_custom_config = NodeJson.legacyOutbound(bean)
    return option
}
