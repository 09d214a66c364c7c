/*
 * Turns subscription YAML text into a Map under limits on size, duplicate keys, recursive keys and
 * alias count. It then walks the result to reject cycles and nesting deeper than 100. A stack
 * overflow while parsing or walking becomes a YAMLException, so callers only need to handle that
 * one type.
 */
package moe.landaro.nb4a.utils;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public final class SafeYaml {

    private SafeYaml() {
    }

    /**
     * Parses an untrusted subscription with SnakeYAML's safe constructor.
     * Invalid, oversized, too deeply nested, recursive or non-mapping input raises {@link YAMLException}.
     */
    public static Map<?, ?> loadMap(String yaml) {
        // Counts chars, not bytes: 8 * 1024 * 1024 = 8,388,608.
        if (yaml.length() > 8 * 1024 * 1024) {
            throw new YAMLException("YAML subscription exceeds 8 MiB character limit");
        }
        LoaderOptions options = new LoaderOptions();
        // A repeated key fails instead of the last value winning.
        options.setAllowDuplicateKeys(false);
        options.setAllowRecursiveKeys(false);
        // More than 50 aliases to collections fails, which limits alias expansion.
        options.setMaxAliasesForCollections(50);
        try {
            DumperOptions dump = new DumperOptions();
            Object value = new Yaml(new SubscriptionConstructor(options), new Representer(dump), dump, options).load(yaml);
            // Rejects scalars, lists and the null that an empty document loads as.
            if (!(value instanceof Map)) throw new YAMLException("Subscription must be a YAML mapping");
            validateGraph(value, new IdentityHashMap<>(), 0);
            return (Map<?, ?>) value;
        } catch (StackOverflowError error) {
            throw new YAMLException("YAML subscription nesting is too deep", error);
        }
    }

    /**
     * open is keyed by identity, because equals or hashCode on a cyclic collection would recurse.
     * FALSE marks a node on the current path (seeing it again means a cycle); TRUE marks a
     * finished node shared through an alias, which is not walked again.
     */
    private static void validateGraph(Object value, IdentityHashMap<Object, Boolean> open, int depth) {
        if (!(value instanceof Map) && !(value instanceof Collection)) return;
        Boolean previous = open.get(value);
        if (Boolean.FALSE.equals(previous)) throw new YAMLException("Recursive YAML values are not supported");
        if (Boolean.TRUE.equals(previous)) return;
        if (depth > 100) throw new YAMLException("YAML subscription nesting is too deep");
        open.put(value, Boolean.FALSE);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are walked too, since a key can itself be a mapping or list.
                validateGraph(entry.getKey(), open, depth + 1);
                validateGraph(entry.getValue(), open, depth + 1);
            }
        } else {
            for (Object item : (Collection<?>) value) validateGraph(item, open, depth + 1);
        }
        open.put(value, Boolean.TRUE);
    }

    public static final class SubscriptionConstructor extends SafeConstructor {
        public SubscriptionConstructor(LoaderOptions options) {
            super(options);
            // A node tagged with the bare "str" is built the same way as one with the standard
            // string tag.
            yamlConstructors.put(new Tag("str"), yamlConstructors.get(Tag.STR));
        }
    }
}
