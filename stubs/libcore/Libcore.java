/*
 * Stand-in for the app's native sing-box core (libcore, bound through gomobile); not the real
 * core. It checks configurations the way the core's decoder does for the parts this app writes
 * (JSON syntax and the inbound, outbound and endpoint types), hands the TUN to the app through
 * the platform interface, and runs a real STUN binding test (RFC 5389) over UDP.
 */
package libcore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public final class Libcore {

    private static final List<String> INBOUND_TYPES = Arrays.asList(
            "tun", "redirect", "tproxy", "direct", "socks", "http", "mixed", "shadowsocks", "vmess",
            "trojan", "naive", "hysteria", "shadowtls", "vless", "tuic", "hysteria2", "anytls");
    private static final List<String> OUTBOUND_TYPES = Arrays.asList(
            "direct", "block", "dns", "selector", "urltest", "socks", "http", "shadowsocks", "vmess",
            "trojan", "tor", "ssh", "shadowtls", "vless", "tuic", "hysteria", "hysteria2", "anytls",
            "wireguard");
    private static final List<String> ENDPOINT_TYPES = Arrays.asList("wireguard", "tailscale");

    private static final int STUN_MAGIC_COOKIE = 0x2112A442;

    static volatile PlatformInterface platformInterface;
    private static volatile LocalDNSTransport localDNSTransport;

    private Libcore() {}

    /** Set by the VPN service before it starts an instance with a tun inbound; null clears it. */
    public static void setPlatformInterface(PlatformInterface platform) {
        platformInterface = platform;
    }

    /** Checks the configuration and returns it unchanged. */
    public static String exportPortableConfig(String json) throws Exception {
        check(json);
        return json;
    }

    public static BoxInstance newSingBoxInstance(String json, LocalDNSTransport transport) throws Exception {
        JsonObject config = check(json);
        localDNSTransport = transport;
        return new BoxInstance(config);
    }

    private static JsonObject check(String json) throws Exception {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
        if (!root.isJsonObject()) throw new Exception("decode config: expected object");
        JsonObject config = root.getAsJsonObject();
        checkTypes(config, "inbounds", INBOUND_TYPES);
        checkTypes(config, "outbounds", OUTBOUND_TYPES);
        checkTypes(config, "endpoints", ENDPOINT_TYPES);
        return config;
    }

    private static void checkTypes(JsonObject config, String key, List<String> known) throws Exception {
        JsonElement list = config.get(key);
        if (list == null || list.isJsonNull()) return;
        if (!list.isJsonArray()) throw new Exception("decode " + key + ": expected array");
        for (int i = 0; i < list.getAsJsonArray().size(); i++) {
            JsonElement item = list.getAsJsonArray().get(i);
            JsonElement type = item.isJsonObject() ? item.getAsJsonObject().get("type") : null;
            if (type == null || !type.isJsonPrimitive()) throw new Exception(key + "[" + i + "]: missing type");
            if (!known.contains(type.getAsString())) {
                throw new Exception(key + "[" + i + "]: unknown type \"" + type.getAsString() + "\"");
            }
        }
    }

    /**
     * Sends a STUN binding request to server ("host", "host:port" or "[v6]:port", port 3478 by
     * default) and returns the mapped address the server saw, as "address:port".
     */
    public static String stunTest(String server) throws Exception {
        String host = server.trim();
        int port = 3478;
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            if (end < 0) throw new Exception("invalid server address: " + server);
            if (end + 1 < host.length()) port = parsePort(host.substring(end + 2), host.charAt(end + 1));
            host = host.substring(1, end);
        } else if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':')) {
            port = parsePort(host.substring(host.indexOf(':') + 1), ':');
            host = host.substring(0, host.indexOf(':'));
        }
        if (host.isEmpty()) throw new Exception("invalid server address: " + server);
        InetAddress address = resolve(host);

        byte[] transaction = new byte[12];
        new SecureRandom().nextBytes(transaction);
        ByteBuffer request = ByteBuffer.allocate(20);
        request.putShort((short) 0x0001).putShort((short) 0).putInt(STUN_MAGIC_COOKIE).put(transaction);
        try (DatagramSocket socket = new DatagramSocket()) {
            InetSocketAddress target = new InetSocketAddress(address, port);
            byte[] buffer = new byte[1500];
            // RFC 5389 7.2.1: retransmit with a doubling timeout.
            int timeout = 500;
            for (int attempt = 0; attempt < 4; attempt++, timeout *= 2) {
                socket.send(new DatagramPacket(request.array(), 20, target));
                socket.setSoTimeout(timeout);
                long deadline = System.currentTimeMillis() + timeout;
                while (System.currentTimeMillis() < deadline) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    String mapped = parseResponse(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), transaction);
                    if (mapped != null) return mapped;
                }
            }
        }
        throw new Exception("STUN server did not answer: " + server);
    }

    private static int parsePort(String text, char separator) throws Exception {
        try {
            if (separator != ':') throw new NumberFormatException();
            int port = Integer.parseInt(text);
            if (port < 1 || port > 65535) throw new NumberFormatException();
            return port;
        } catch (NumberFormatException e) {
            throw new Exception("invalid server port: " + text);
        }
    }

    private static InetAddress resolve(String host) throws Exception {
        LocalDNSTransport transport = localDNSTransport;
        if (transport == null || host.matches("[0-9.]+") || host.contains(":")) {
            return InetAddress.getByName(host);
        }
        String first = transport.lookup("ip", host).split(",")[0].trim();
        return InetAddress.getByName(first);
    }

    /** Null for a packet that is not the answer to this transaction. */
    private static String parseResponse(ByteBuffer packet, byte[] transaction) throws Exception {
        if (packet.remaining() < 20) return null;
        int type = packet.getShort() & 0xffff;
        int length = packet.getShort() & 0xffff;
        if (packet.getInt() != STUN_MAGIC_COOKIE) return null;
        byte[] id = new byte[12];
        packet.get(id);
        if (!Arrays.equals(id, transaction) || length > packet.remaining()) return null;
        if (type == 0x0111) throw new Exception("STUN server returned an error response");
        if (type != 0x0101) return null;
        String mapped = null;
        int end = packet.position() + length;
        while (packet.position() + 4 <= end) {
            int attribute = packet.getShort() & 0xffff;
            int size = packet.getShort() & 0xffff;
            if (packet.position() + size > end) break;
            byte[] value = new byte[size];
            packet.get(value);
            packet.position(Math.min(end, packet.position() + ((4 - size % 4) % 4)));
            if (attribute == 0x0020) return address(value, true, transaction);
            if (attribute == 0x0001 && mapped == null) mapped = address(value, false, transaction);
        }
        if (mapped == null) throw new Exception("STUN response has no mapped address");
        return mapped;
    }

    private static String address(byte[] value, boolean xor, byte[] transaction) throws Exception {
        if (value.length < 8) throw new Exception("malformed STUN address attribute");
        int family = value[1];
        int port = ((value[2] & 0xff) << 8) | (value[3] & 0xff);
        byte[] raw = Arrays.copyOfRange(value, 4, value.length);
        if ((family == 1 && raw.length != 4) || (family == 2 && raw.length != 16) || family < 1 || family > 2) {
            throw new Exception("malformed STUN address attribute");
        }
        if (xor) {
            port ^= STUN_MAGIC_COOKIE >>> 16;
            byte[] key = ByteBuffer.allocate(16).putInt(STUN_MAGIC_COOKIE).put(transaction).array();
            for (int i = 0; i < raw.length; i++) raw[i] ^= key[i];
        }
        InetAddress address = InetAddress.getByAddress(raw);
        String host = address.getHostAddress();
        return (family == 2 ? "[" + host + "]" : host) + ":" + port;
    }
}
