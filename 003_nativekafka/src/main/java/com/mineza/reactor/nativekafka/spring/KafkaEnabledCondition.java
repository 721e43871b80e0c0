package com.mineza.reactor.nativekafka.spring;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Kafka beans are registered only when kafka.enabled is true. A missing property counts as false,
 * so they are off by default.
 */
public class KafkaEnabledCondition implements ConfigurationCondition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Check if the 'kafka.enabled' property is true.
        return context.getEnvironment().getProperty("kafka.enabled", Boolean.class, false);
    }

    @Override
    public ConfigurationPhase getConfigurationPhase() {
        // This ensures the condition is evaluated during bean registration.
        return ConfigurationPhase.REGISTER_BEAN;
    }
}
