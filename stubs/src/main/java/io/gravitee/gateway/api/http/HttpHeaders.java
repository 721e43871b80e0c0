// Stand-in for the gateway host's HTTP headers: a case-insensitive multimap.
package io.gravitee.gateway.api.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lacks the host headers' remove, contains and getAll methods.
 */
public class HttpHeaders {

    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public String get(String name) {
        List<String> list = values.get(name);
        return list == null || list.isEmpty() ? null : list.getFirst();
    }

    public HttpHeaders set(String name, String value) {
        values.put(name, new ArrayList<>(List.of(value)));
        return this;
    }

    public HttpHeaders add(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }

    public Map<String, List<String>> toListMap() {
        return values;
    }
}
