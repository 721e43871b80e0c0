// Stand-in for the gateway host's environment helpers: relaxed property keys and the properties of a source.
package io.gravitee.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

public final class EnvironmentUtils {

    private EnvironmentUtils() {}

    /** The key in the form environment variables use: upper case, '.', '-' and '[' ']' as '_'. */
    public static String encodedKey(String key) {
        return key.toUpperCase(Locale.ROOT).replaceAll("[.\\-\\[]", "_").replace("]", "");
    }

    public static Map<String, Object> getAllProperties(PropertySource<?> source) {
        Map<String, Object> properties = new HashMap<>();
        if (source instanceof EnumerablePropertySource<?> enumerable) {
            for (String name : enumerable.getPropertyNames()) {
                properties.put(name, enumerable.getProperty(name));
            }
        }
        return properties;
    }
}
