/*
 * Immutable record of eight string dimensions; equality and hashing compare all of them.
 */
package com.mineza.reactor.nativekafka.reporter;

import lombok.Builder;

/**
 * Lombok builder; dimensions not set on it stay null.
 */
@Builder
public record MetricDimensionsKey(
    String organizationId,
    String environmentId,
    String apiId,
    String planId,
    String applicationId,
    String topic,
    String operation,
    String policyId
) {
}
