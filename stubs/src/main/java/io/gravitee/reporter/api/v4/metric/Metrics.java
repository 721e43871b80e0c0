// Stand-in for the gateway host's request metrics.
package io.gravitee.reporter.api.v4.metric;

import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.http.SecurityType;
import java.util.HashMap;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Metrics implements Reportable {

    @Builder.Default
    private final Map<String, String> additionalKeywordMetrics = new HashMap<>();

    @Builder.Default
    private final Map<String, Long> additionalMetrics = new HashMap<>();

    private long timestamp;
    private String requestId;
    private String transactionId;
    private String remoteAddress;
    private String localAddress;
    private String host;
    private String apiId;
    private String apiName;
    private String apiType;
    private String organizationId;
    private String environmentId;
    private String entrypointId;
    private String planId;
    private String applicationId;
    private String subscriptionId;
    private SecurityType securityType;
    private String securityToken;
    private String errorKey;
    private String errorMessage;
    private Diagnostic failure;

    public void putAdditionalKeywordMetric(String key, String value) {
        additionalKeywordMetrics.put(key, value);
    }

    public void putAdditionalMetric(String key, long value) {
        additionalMetrics.put(key, value);
    }
}
