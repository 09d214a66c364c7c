/*
 * The sing-box option objects the config builders fill in. Each public field is one JSON key
 * (snake_case as the core reads it); asMap turns an object into the map that goes into the
 * generated config: its non-null fields, then _hack_config_map merged on top, then the raw JSON
 * of _hack_custom_config merged on top of both.
 */
package moe.landaro.nb4a;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import moe.landaro.nb4a.utils.JavaUtil;
import moe.landaro.nb4a.utils.Util;

/**
 * Only a container: the option types below are nested classes, and each reaches the config through
 * asMap.
 */
public class SingBoxOptions {

    public static class SingBoxOption {

        /**
         * Its name starts with _hack_, so the field scan skips it; it starts out empty, so asMap
         * can merge it without checking for null.
         */
        public Map<String, Object> _hack_config_map = new LinkedHashMap<>();

        /**
         * A null or blank value adds nothing; any other value must parse as a JSON object.
         */
        public String _hack_custom_config;

        public Map<String, Object> asMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            // Superclass fields first, so type and tag lead the generated JSON.
            List<Class<?>> classes = new ArrayList<>();
            // Prepending builds the chain from the top down: for Outbound_SocksOptions the order
            // is SingBoxOption, Outbound, Outbound_SocksOptions, so type, tag, server and
            // server_port come before version, username and password.
            for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) classes.add(0, c);
            for (Class<?> c : classes) {
                // getDeclaredFields has no guaranteed order, so the key order within one class is
                // whatever the runtime returns.
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Private fields such as CustomSingBoxOption's basicMap, and both _hack_
                    // fields, never become keys.
                    if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || field.getName().startsWith("_hack_")) continue;
                    Object value;
                    try {
                        // Only public fields get this far, so an access failure is not expected;
                        // it is rethrown unchecked rather than skipped.
                        value = field.get(this);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    // Unset options produce no key at all rather than a JSON null.
                    if (value == null) continue;
                    SerializedName name = field.getAnnotation(SerializedName.class);
                    // The annotation supplies keys that cannot be Java names: interfaceName is
                    // written as "interface".
                    map.put(name != null ? name.value() : field.getName(), convert(value));
                }
            }
            Util.mergeMap(map, _hack_config_map);
            if (_hack_custom_config != null && !_hack_custom_config.isBlank()) {
                // Gson reads JSON numbers in an Object map as Double, so a custom port of 443
                // arrives as 443.0.
                Map<String, Object> custom = JavaUtil.gson.fromJson(_hack_custom_config, new TypeToken<Map<String, Object>>() {}.getType());
                Util.mergeMap(map, custom);
            }
            return map;
        }

        /**
         * Nested options become maps and lists are copied element by element, recursively; maps
         * such as headers or obfs pass through as they are, without converting their contents.
         */
        private static Object convert(Object value) {
            if (value instanceof SingBoxOption) return ((SingBoxOption) value).asMap();
            if (value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) list.add(convert(item));
                return list;
            }
            return value;
        }
    }

    /** An option given as raw JSON (a user's outbound); the basic map is that JSON. */
    public static class CustomSingBoxOption extends SingBoxOption {

        /**
         * The map is kept by reference, and getBasicMap returns that same map.
         */
        private final Map<String, Object> basicMap;

        public CustomSingBoxOption(Map<String, Object> basicMap) {
            this.basicMap = basicMap;
        }

        public Map<String, Object> getBasicMap() {
            return basicMap;
        }

        @Override
        public Map<String, Object> asMap() {
            // The merge works on a copy, so basicMap itself is not changed. This class has no
            // public fields, so super.asMap yields only the two _hack_ merges, laid over the raw
            // JSON.
            Map<String, Object> map = new LinkedHashMap<>(basicMap);
            Util.mergeMap(map, super.asMap());
            return map;
        }
    }

    public static class DNSServerOptions extends SingBoxOption {
        public String type;
        public String tag;
        public String server;
        public Integer server_port;
        public String path;
        /**
         * interface is a Java keyword, so the field takes another name and the annotation restores
         * the key.
         */
        @SerializedName("interface")
        public String interfaceName;
        public String domain_resolver;
        public String detour;
        public String inet4_range;
        public String inet6_range;
    }

    public static class DNSRule_DefaultOptions extends SingBoxOption {
        public List<String> query_type;
        public List<String> domain;
        public List<String> domain_suffix;
        public List<String> domain_keyword;
        public List<String> domain_regex;
        public String server;
    }

    /**
     * type, tag, server and server_port are shared by every outbound below; because superclass
     * fields are read first, they lead each outbound's map.
     */
    public static class Outbound extends SingBoxOption {
        public String type;
        public String tag;
        public String server;
        public Integer server_port;
    }

    /**
     * Nested utls and ech objects are turned into maps by convert when this object is itself
     * converted.
     */
    public static class OutboundTLSOptions extends SingBoxOption {
        public Boolean enabled;
        public String server_name;
        public Boolean insecure;
        public List<String> alpn;
        public String certificate;
        public OutboundUTLSOptions utls;
        public OutboundECHOptions ech;
    }

    public static class OutboundUTLSOptions extends SingBoxOption {
        public Boolean enabled;
        public String fingerprint;
    }

    public static class OutboundECHOptions extends SingBoxOption {
        public Boolean enabled;
        public List<String> config;
    }

    public static class V2RayTransportOptions extends SingBoxOption {
        public String type;
        /**
         * Declared as Object, so a string or a list of strings passes through convert; a list is
         * copied, and a string is kept as it is.
         */
        public Object host;
        public String path;
        public Map<String, String> headers;
        public String service_name;
    }

    public static class OutboundMultiplexOptions extends SingBoxOption {
        public Boolean enabled;
    }

    public static class Outbound_SocksOptions extends Outbound {
        public String version;
        public String username;
        public String password;
    }

    public static class Outbound_HTTPOptions extends Outbound {
        public String username;
        public String password;
        public OutboundTLSOptions tls;
    }

    public static class Outbound_VMessOptions extends Outbound {
        public String uuid;
        public Integer alter_id;
        public String security;
        public OutboundTLSOptions tls;
        public V2RayTransportOptions transport;
        public OutboundMultiplexOptions multiplex;
    }

    public static class Outbound_VLESSOptions extends Outbound {
        public String uuid;
        public OutboundTLSOptions tls;
        public V2RayTransportOptions transport;
        public OutboundMultiplexOptions multiplex;
    }

    public static class Outbound_TrojanOptions extends Outbound {
        public String password;
        public OutboundTLSOptions tls;
        public V2RayTransportOptions transport;
        public OutboundMultiplexOptions multiplex;
    }

    public static class Outbound_ShadowTLSOptions extends Outbound {
        public Integer version;
        public String password;
        public OutboundTLSOptions tls;
    }

    public static class Outbound_ShadowsocksOptions extends Outbound {
        public String method;
        public String password;
    }

    public static class Outbound_SSHOptions extends Outbound {
        public String user;
        public String password;
        public String private_key;
        public String private_key_passphrase;
        public List<String> host_key;
    }

    public static class Outbound_HysteriaOptions extends Outbound {
        public String auth_str;
        public String obfs;
        public Integer up_mbps;
        public Integer down_mbps;
        public Boolean disable_mtu_discovery;
        public OutboundTLSOptions tls;
    }

    public static class Outbound_Hysteria2Options extends Outbound {
        public String password;
        /**
         * Unlike Hysteria's string obfs, this is a map, and convert passes it through without
         * converting its contents.
         */
        public Map<String, String> obfs;
        public Integer up_mbps;
        public Integer down_mbps;
        public OutboundTLSOptions tls;
    }

    public static class Outbound_TUICOptions extends Outbound {
        public String uuid;
        public String password;
        public String congestion_control;
        public String udp_relay_mode;
        public OutboundTLSOptions tls;
    }

    public static class Outbound_AnyTLSOptions extends Outbound {
        public String password;
        public OutboundTLSOptions tls;
    }

    /**
     * It does not extend Outbound, so it declares its own type and tag; when converted, each peer
     * in peers becomes a map.
     */
    public static class Endpoint_WireGuardOptions extends SingBoxOption {
        public String type;
        public String tag;
        public List<String> address;
        public String private_key;
        public Integer mtu;
        public List<Peer_WireGuardOptions> peers;
    }

    public static class Peer_WireGuardOptions extends SingBoxOption {
        public String address;
        public Integer port;
        public String public_key;
        public String pre_shared_key;
        public List<String> allowed_ips;
        public List<Integer> reserved;
    }
}
