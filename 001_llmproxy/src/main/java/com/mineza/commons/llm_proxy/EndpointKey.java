package com.mineza.commons.llm_proxy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The key of an LLM endpoint inside the ids the gateway mints: the endpoint name in base64url
 * without padding, so it is stable across restarts and nodes and never holds '/' or '.'.
 */
public record EndpointKey(String value) {

    public static EndpointKey of(String endpointName) {
        return new EndpointKey(Base64.getUrlEncoder().withoutPadding().encodeToString(endpointName.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String toString() {
        return value;
    }
}
