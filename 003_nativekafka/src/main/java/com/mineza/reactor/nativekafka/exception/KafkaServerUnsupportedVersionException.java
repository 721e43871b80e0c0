/*
 * Built from the header of a request whose version is not supported. It prepares an ApiVersions
 * response with the UNSUPPORTED_VERSION error that lists only ApiVersions itself, and keeps the
 * version that was requested.
 */
package com.mineza.reactor.nativekafka.exception;

import com.mineza.reactor.nativekafka.context.DefaultKafkaResponse;

import java.io.Serial;

import lombok.Getter;

import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiVersionsResponse;
import org.apache.kafka.common.requests.RequestHeader;

/**
 * Carries an ApiVersions response with an UNSUPPORTED_VERSION error, advertising only the ApiVersions API.
 */
@Getter
public class KafkaServerUnsupportedVersionException extends Exception {

    @Serial
    private static final long serialVersionUID = -8455894062180034732L;

    /**
     * The ApiVersions entry as the Kafka client library declares it; its min and max are the range
     * reported by the methods below.
     */
    public static final ApiVersionsResponseData.ApiVersion API_VERSIONS_RESPONSE_DATA = ApiVersionsResponse.toApiVersion(ApiKeys.API_VERSIONS);

    private final transient DefaultKafkaResponse apiVersionsResponse;
    private final int requestedVersion;

    public KafkaServerUnsupportedVersionException(RequestHeader requestHeader) {
        ApiVersionsResponseData data = new ApiVersionsResponseData().setErrorCode(Errors.UNSUPPORTED_VERSION.code());
        ApiVersionsResponseData.ApiVersionCollection apiKeys = new ApiVersionsResponseData.ApiVersionCollection();
        apiKeys.add(API_VERSIONS_RESPONSE_DATA);
        data.setApiKeys(apiKeys);
        // The response header is built as ApiVersions version 0 whatever API key was sent. It
        // keeps the client id and correlation id so the client can match the reply to its request.
        RequestHeader newRequestHeader = new RequestHeader(
            ApiKeys.API_VERSIONS,
            (short) 0,
            requestHeader.clientId(),
            requestHeader.correlationId()
        );
        this.apiVersionsResponse = new DefaultKafkaResponse(newRequestHeader, new ApiVersionsResponse(data));
        // The version the client asked for, not the 0 used for the response header.
        this.requestedVersion = requestHeader.apiVersion();
    }

    public int minSupportedVersion() {
        return API_VERSIONS_RESPONSE_DATA.minVersion();
    }

    public int maxSupportedVersion() {
        return API_VERSIONS_RESPONSE_DATA.maxVersion();
    }

    public int requestedVersion() {
        return requestedVersion;
    }
}
