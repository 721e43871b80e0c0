package com.mineza.reactor.nativekafka;

import io.gravitee.definition.model.v4.flow.step.Step;
import io.gravitee.gateway.policy.PolicyManifest;
import io.gravitee.gateway.policy.PolicyMetadata;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.exception.PluginConfigurationException;
import io.gravitee.gateway.reactive.api.helper.PluginConfigurationHelper;
import io.gravitee.gateway.reactive.api.policy.BasePolicy;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.gateway.reactive.policy.PolicyFactory;
import io.gravitee.gateway.reactive.policy.PolicyFactoryManager;
import io.gravitee.gateway.reactive.policy.PolicyManager;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.policy.api.PolicyConfiguration;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The policies of one Kafka API: creates the policy of a flow step through the factory that accepts its plug-in,
 * with the step's configuration and conditions, and releases the plug-ins used when the API stops.
 */
public class KafkaPolicyManager implements PolicyManager {

    private static final Logger log = NodeLoggerFactory.getLogger(KafkaPolicyManager.class);

    private final PolicyFactoryManager policyFactoryManager;
    private final Map<String, PolicyManifest> manifests;
    private final PluginConfigurationHelper configurationHelper = new PluginConfigurationHelper();
    private final Set<PolicyManifest> used = ConcurrentHashMap.newKeySet();

    /**
     * @param manifests the policy plug-ins installed, each under its id
     */
    public KafkaPolicyManager(PolicyFactoryManager policyFactoryManager, Collection<PolicyManifest> manifests) {
        this.policyFactoryManager = policyFactoryManager;
        this.manifests = manifests.stream().collect(Collectors.toMap(PolicyManifest::id, Function.identity(), (a, b) -> a));
    }

    public void start() {
        used.clear();
    }

    public void stop() {
        used.forEach(manifest -> {
            PolicyFactory factory = policyFactoryManager.get(manifest);
            if (factory != null) {
                factory.cleanup(manifest);
            }
        });
        used.clear();
    }

    /**
     * The step's policy for the phase; null, with a warning, when no plug-in or factory serves it or its
     * configuration cannot be read.
     */
    public KafkaPolicy create(ExecutionPhase phase, Step step) {
        PolicyManifest manifest = manifests.get(step.getPolicy());
        PolicyFactory factory = manifest == null ? null : policyFactoryManager.get(manifest);
        if (factory == null) {
            log.warn("No Kafka policy plug-in named [{}]: the step is skipped", step.getPolicy());
            return null;
        }
        try {
            PolicyMetadata metadata = new PolicyMetadata(step.getPolicy(), step.getConfiguration(), step.getCondition());
            metadata.setMessageCondition(step.getMessageCondition());
            BasePolicy policy = factory.create(phase, manifest, configuration(manifest, step.getConfiguration()), metadata);
            used.add(manifest);
            return policy instanceof KafkaPolicy kafkaPolicy ? kafkaPolicy : null;
        } catch (PluginConfigurationException e) {
            log.warn("Unable to read the configuration of policy [{}]: the step is skipped", step.getPolicy(), e);
            return null;
        }
    }

    /** The configuration type is the one the policy's constructor takes, if any. */
    private PolicyConfiguration configuration(PolicyManifest manifest, String json) throws PluginConfigurationException {
        for (Constructor<?> constructor : manifest.policy().getConstructors()) {
            if (constructor.getParameterCount() == 1 && PolicyConfiguration.class.isAssignableFrom(constructor.getParameterTypes()[0])) {
                return (PolicyConfiguration) configurationHelper.readConfiguration(constructor.getParameterTypes()[0], json);
            }
        }
        return null;
    }
}
