package com.mineza.commons.llm_proxy;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stored response id as the gateway hands it to clients: {@code resp_<endpoint key>.<upstream id>}.
 * It names the endpoint that minted the response and the provider's own id.
 */
public record ResponseId(EndpointKey endpointKey, String upstreamId) {

    private static final String PREFIX = "resp_";
    private static final Pattern FORMAT = Pattern.compile(PREFIX + "(?<key>[A-Za-z0-9_-]+)\\.(?<upstream>[^/]+)");

    /** Empty when the text is not an id the gateway minted. */
    public static Optional<ResponseId> parse(String text) {
        if (text == null) {
            return Optional.empty();
        }
        Matcher matcher = FORMAT.matcher(text);
        return matcher.matches()
            ? Optional.of(new ResponseId(new EndpointKey(matcher.group("key")), matcher.group("upstream")))
            : Optional.empty();
    }

    @Override
    public String toString() {
        return PREFIX + endpointKey + "." + upstreamId;
    }
}
