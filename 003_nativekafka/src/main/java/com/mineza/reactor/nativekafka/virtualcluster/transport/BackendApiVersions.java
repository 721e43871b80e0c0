package com.mineza.reactor.nativekafka.virtualcluster.transport;

import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.ApiVersionsResponse;

/**
 * Pure negotiation of the request version a backend receives, given the backend's own ApiVersions
 * offerings and the latest request version this gateway knows how to send.
 *
 * <p>Metadata must be served at least at {@link #MIN_METADATA_VERSION}, the first version carrying
 * the topic ids the mesh indexes topics by.
 */
public final class BackendApiVersions {

    public static final short MIN_METADATA_VERSION = 10;

    private BackendApiVersions() {}

    /**
     * Returns the version to request from a backend for {@code apiKey}, given the backend's
     * ApiVersions answer.
     *
     * @throws UnsupportedVersionException when the backend cannot serve the API this gateway needs
     *                                     at a version it can send, with a message from which the
     *                                     operator can act.
     */
    public static short negotiate(
        final ApiKeys apiKey,
        final ApiVersionsResponse backendVersions,
        final String endpointName
    ) {
        // find returns null when the backend's ApiVersions answer has no entry for this API key at
        // all.
        final ApiVersionsResponseData.ApiVersion offered = backendVersions.data().apiKeys().find(apiKey.id);
        if (offered == null) {
            throw new UnsupportedVersionException(
                "Backend '" + endpointName + "' does not support " + apiKey.name + ", which this virtual cluster needs"
            );
        }
        // No overlap: the backend's lowest version is above anything this gateway can build a
        // request for.
        if (offered.minVersion() > apiKey.latestVersion()) {
            throw new UnsupportedVersionException(
                "Backend '" +
                endpointName +
                "' serves " +
                apiKey.name +
                " only from v" +
                offered.minVersion() +
                ", past the newest this gateway can send (v" +
                apiKey.latestVersion() +
                ")"
            );
        }
        // Highest version both sides speak. For example, gateway latest 12 and backend max 9 give
        // 9. Both operands are shorts, so the cast cannot truncate.
        final short version = (short) Math.min(apiKey.latestVersion(), offered.maxVersion());
        // Checked after clamping, so a backend whose max is below 10 is rejected even when its
        // range overlaps ours.
        if (apiKey == ApiKeys.METADATA && version < MIN_METADATA_VERSION) {
            throw new UnsupportedVersionException(
                "Backend '" +
                endpointName +
                "' serves " +
                apiKey.name +
                " only up to v" +
                offered.maxVersion() +
                "; a virtual cluster backend must run Kafka 2.8 or later, where Metadata v" +
                MIN_METADATA_VERSION +
                " first carries the topic ids the mesh indexes topics by"
            );
        }
        return version;
    }
}
