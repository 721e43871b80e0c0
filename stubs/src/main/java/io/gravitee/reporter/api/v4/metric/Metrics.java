// Stand-in for the gateway host's request metrics.
package io.gravitee.reporter.api.v4.metric;

import java.util.HashMap;
import java.util.Map;
import lombok.Getter;

@Getter
public class Metrics {

    private final Map<String, String> additionalKeywordMetrics = new HashMap<>();

    public void putAdditionalKeywordMetric(String key, String value) {
        additionalKeywordMetrics.put(key, value);
    }
}
