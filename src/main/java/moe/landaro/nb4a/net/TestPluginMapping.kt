/*
 * Checks that every plugin host and port mapping targets a loopback direct inbound declared in the
 * JSON config, and throws otherwise.
 */
package moe.landaro.nb4a.net

import com.google.gson.JsonParser
import java.io.IOException

internal fun requireTestPluginMappings(
    config: String,
    mappings: List<Pair<String, Number>>,
) {
    // With no mappings, the config is never parsed.
    if (mappings.isEmpty()) return
    val inbounds = JsonParser.parseString(config).asJsonObject
        .getAsJsonArray("inbounds")
    val loopbackPluginPorts = inbounds?.mapNotNull {
        val inbound = it.asJsonObject
        if (inbound["type"]?.asString != "direct" ||
            inbound["listen"]?.asString != "127.0.0.1" ||
            !inbound.has("override_address") ||
            !inbound.has("override_port")
        ) {
            return@mapNotNull null
        }
        inbound["listen_port"]?.asInt
    }?.toSet().orEmpty()
    mappings.forEach { (host, port) ->
        if (host != "127.0.0.1" || port.toInt() !in loopbackPluginPorts) {
            throw IOException(
                "Independent URL Test cannot bind external plugin sockets that bypass " +
                    "the core loopback mapping",
            )
        }
    }
}
