package com.mineza.reactor.nativekafka.utils;

import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ApiVersionsResponse;

/**
 * Provides utility methods to rewrite API versions on responses from the upstream server
 * to ensure the client downgrades appropriately.
 *
 * Rewritten responses only advertise API keys known to the Kafka library, with version ranges
 * intersected with what the library (or mesh) supports.
 */
public class ApiVersionsUtils {
    private ApiVersionsUtils() {}

    // API keys that mesh does not support, so they are stripped explicitly
    private static final Set<Short> MESH_UNSUPPORTED_API_KEYS =
            Set.of(
                    ApiKeys.SHARE_GROUP_HEARTBEAT.id,
                    ApiKeys.DESCRIBE_TOPIC_PARTITIONS.id
            );

    public static void stripMeshUnsupportedApis(ApiVersionsResponse response) {
        ApiVersionsResponseData data = response.data();

        // Removals are collected and applied after the loop so the collection is not modified
        // while it is being iterated.
        Set<ApiVersionsResponseData.ApiVersion> toRemove = new HashSet<>();

        for (ApiVersionsResponseData.ApiVersion key : data.apiKeys()) {
            // The short key is boxed to Short, which matches the Set<Short> elements. A widened
            // int would never match.
            if (MESH_UNSUPPORTED_API_KEYS.contains(key.apiKey())) {
                toRemove.add(key);
            }
        }

        data.apiKeys().removeAll(toRemove);
    }

    /**
     * For each API key advertised by the upstream broker, clamp [minVersion, maxVersion]
     * to the intersection with what mesh supports. APIs mesh doesn't know about, or whose
     * intersection is empty, are removed.
     */
    public static void clampToMeshIntersection(ApiVersionsResponse response, ApiVersionsResponse meshIntersection) {
        ApiVersionsResponseData data = response.data();

        Set<ApiVersionsResponseData.ApiVersion> toRemove = new HashSet<>();

        for (ApiVersionsResponseData.ApiVersion key : data.apiKeys()) {
            ApiVersionsResponseData.ApiVersion limit =
                    meshIntersection.data().apiKeys().find(key.apiKey());

            // APIs absent from the mesh response are dropped rather than passed through unclamped.
            if (limit == null) {
                toRemove.add(key);
                continue;
            }

            // Example: broker advertises 0..12 and mesh allows 3..9, so 3..9 is advertised. The
            // casts are lossless because both operands are shorts.
            key.setMinVersion((short) Math.max(key.minVersion(), limit.minVersion()));
            key.setMaxVersion((short) Math.min(key.maxVersion(), limit.maxVersion()));

            // An empty overlap leaves min above max. For example, broker 0..2 against mesh 3..9
            // gives 3..2, so the key is removed.
            if (key.minVersion() > key.maxVersion()) {
                toRemove.add(key);
            }
        }

        data.apiKeys().removeAll(toRemove);
    }

    /**
     * Rewrites the advertised API versions:
     * <ol>
     *   <li>For APIs known to Kafka, intersect the advertised min/max with the versions
     *   Kafka supports and re-advertise the mutually supported min/max.</li>
     *   <li>APIs unknown to Kafka, or without any mutually supported version, are removed
     *   from the version set.</li>
     * </ol>
     */
    public static void rewriteApiVersions(ApiVersionsResponse response) {
        ApiVersionsResponseData data = response.data();

        Set<ApiVersionsResponseData.ApiVersion> unknownApis = new HashSet<>();

        for (ApiVersionsResponseData.ApiVersion key : data.apiKeys()) {
            short apiId = key.apiKey();

            // API known to Kafka: keep it if a mutually supported version range remains
            if (ApiKeys.hasId(apiId)) {
                final ApiKeys apiKey = ApiKeys.forId(apiId);
                intersectApiVersion(key, apiKey);
                // An empty intersection (min > max) falls through and is removed like an unknown
                // API.
                if (key.minVersion() <= key.maxVersion()) {
                    continue;
                }
            }

            // Unknown to Kafka or no common version: remove it from the advertised APIs.
            unknownApis.add(key);
        }

        data.apiKeys().removeAll(unknownApis);
    }

    /**
     * Intersect the advertised min/max API version with what Kafka supports for a given key.
     */
    static void intersectApiVersion(final ApiVersionsResponseData.ApiVersion key, final ApiKeys apiKey) {
        // Find mutually supported min and max versions for the API
        final short mutualMin = (short) Math.max(key.minVersion(), apiKey.messageType.lowestSupportedVersion());
        if (mutualMin != key.minVersion()) {
            key.setMinVersion(mutualMin);
        }

        // Passing true lets the highest version count even when the library marks it unstable.
        final short mutualMax = (short) Math.min(key.maxVersion(), apiKey.messageType.highestSupportedVersion(true));
        if (mutualMax != key.maxVersion()) {
            key.setMaxVersion(mutualMax);
        }
    }
}
