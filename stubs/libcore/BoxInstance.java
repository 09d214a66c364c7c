/*
 * Stand-in for the app's native sing-box core (libcore, bound through gomobile); not the real
 * core. One configured instance: start opens the TUN through the platform interface when the
 * config has a tun inbound, close stops it. It moves no traffic itself.
 */
package libcore;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class BoxInstance {

    private final JsonObject config;
    private boolean started;
    private boolean closed;

    BoxInstance(JsonObject config) {
        this.config = config;
    }

    public synchronized void start() throws Exception {
        if (closed) throw new Exception("instance is closed");
        if (started) throw new Exception("instance is already started");
        JsonArray inbounds = config.has("inbounds") ? config.getAsJsonArray("inbounds") : new JsonArray();
        for (JsonElement element : inbounds) {
            JsonObject inbound = element.getAsJsonObject();
            if (!"tun".equals(inbound.get("type").getAsString())) continue;
            PlatformInterface platform = Libcore.platformInterface;
            if (platform == null) throw new Exception("start inbound/tun: missing platform interface");
            int fd = platform.openTun(tunPlan(inbound).toString());
            if (fd < 0) throw new Exception("start inbound/tun: open tun: invalid file descriptor " + fd);
        }
        started = true;
    }

    public synchronized void close() {
        closed = true;
        started = false;
    }

    /** The TUN options of a tun inbound, split by address family as the platform reads them. */
    static JsonObject tunPlan(JsonObject inbound) {
        JsonObject plan = new JsonObject();
        plan.addProperty("MTU", inbound.has("mtu") ? inbound.get("mtu").getAsInt() : 9000);
        split(plan, inbound, "address", "Inet4Address", "Inet6Address");
        plan.addProperty("AutoRoute", inbound.has("auto_route") && inbound.get("auto_route").getAsBoolean());
        split(plan, inbound, "route_address", "Inet4RouteAddress", "Inet6RouteAddress");
        split(plan, inbound, "route_exclude_address", "Inet4RouteExcludeAddress", "Inet6RouteExcludeAddress");
        for (String[] key : new String[][]{{"include_package", "IncludePackage"}, {"exclude_package", "ExcludePackage"}}) {
            if (inbound.has(key[0])) plan.add(key[1], strings(inbound.get(key[0])));
        }
        return plan;
    }

    private static void split(JsonObject plan, JsonObject inbound, String key, String inet4, String inet6) {
        if (!inbound.has(key)) return;
        JsonArray v4 = new JsonArray();
        JsonArray v6 = new JsonArray();
        for (JsonElement item : strings(inbound.get(key))) {
            (item.getAsString().contains(":") ? v6 : v4).add(item);
        }
        plan.add(inet4, v4);
        plan.add(inet6, v6);
    }

    private static JsonArray strings(JsonElement value) {
        if (value.isJsonArray()) return value.getAsJsonArray();
        JsonArray single = new JsonArray();
        single.add(value);
        return single;
    }
}
