/*
 * Helpers for building and reading model identifiers: trimming one trailing separator from a
 * requested prefix, and reading a context attribute as an empty string when it is absent.
 */
package com.mineza.reactor.llm_proxy;

import io.gravitee.gateway.reactive.api.context.http.HttpExecutionContext;

import java.util.Objects;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class AttributesUtils {

    public static final char MODEL_IDENTIFIER_SEPARATOR = ':';

    /**
     * Removes at most one ':', e.g. "openai:" gives "openai".
     */
    public static String chompEndpoint(String endpoint) {
        return endpoint.endsWith(Character.toString(MODEL_IDENTIFIER_SEPARATOR))
                ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    public static String getAttributeOrEmpty(HttpExecutionContext ctx, String attributeKey) {
        return Objects.requireNonNullElse(ctx.getAttribute(attributeKey), "");
    }
}
