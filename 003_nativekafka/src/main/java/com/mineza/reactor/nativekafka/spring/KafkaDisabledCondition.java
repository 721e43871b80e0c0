/*
 * Spring condition that matches only when kafka.enabled resolves to false or is not set at all,
 * since the lookup defaults to false.
 */
package com.mineza.reactor.nativekafka.spring;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class KafkaDisabledCondition implements ConfigurationCondition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return !conditionContext.getEnvironment().getProperty("kafka.enabled", Boolean.class, false);
    }

    @Override
    public ConfigurationPhase getConfigurationPhase() {
        // Evaluated at bean registration rather than while configuration classes are parsed.
        return ConfigurationPhase.REGISTER_BEAN;
    }
}
