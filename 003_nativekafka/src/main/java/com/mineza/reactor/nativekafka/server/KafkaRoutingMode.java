/*
 * Maps the kafka.routingMode setting onto one of two routing modes. The raw text is compared
 * case-insensitively with each mode's property value, and HOST is the fallback when nothing
 * matches.
 */
package com.mineza.reactor.nativekafka.server;

import org.springframework.core.env.Environment;

public enum KafkaRoutingMode {
    HOST("host"),
    PORT("port");

    public static final String PROPERTY_KEY = "kafka.routingMode";

    private final String propertyValue;

    KafkaRoutingMode(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public static KafkaRoutingMode fromEnvironment(Environment environment) {
        return fromProperty(environment.getProperty(PROPERTY_KEY));
    }

    public static KafkaRoutingMode fromProperty(String rawValue) {
        if (rawValue != null) {
            for (KafkaRoutingMode mode : values()) {
                if (mode.propertyValue.equalsIgnoreCase(rawValue)) {
                    return mode;
                }
            }
        }
        // An absent, blank or unrecognised value never fails here; it quietly selects host
        // routing.
        return HOST;
    }
}
