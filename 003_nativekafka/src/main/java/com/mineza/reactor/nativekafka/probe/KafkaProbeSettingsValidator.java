/*
 * Scans the Spring environment for Kafka probe settings that are misplaced, unknown, unparseable,
 * or ignored by the chosen routing mode, and logs them as warnings. check gathers the messages
 * from four list-producing helpers into one warning, then logs up to two separate warnings for
 * routing-mode conflicts. Keys are collected by settingsStartingWith and compared in encoded form,
 * so spellings that encode alike count as one key. Nothing here changes the configuration.
 */
package com.mineza.reactor.nativekafka.probe;

import com.mineza.reactor.nativekafka.server.KafkaRoutingMode;

import io.gravitee.common.util.EnvironmentUtils;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.springframework.core.convert.ConversionException;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Warns at startup about Kafka probe settings that are ignored or invalid.
 */
public final class KafkaProbeSettingsValidator {

    private static final Logger log = NodeLoggerFactory.getLogger(KafkaProbeSettingsValidator.class);

    private static final String KAFKA_MISPLACED_ROOT = "services.kafka-gateway-probes";
    private static final String KAFKA_PROBE_ROOT = "kafka.probe";
    private static final String KAFKA_PROBE_SECURED = KAFKA_PROBE_ROOT + ".secured";
    private static final String TCP = "tcp";
    private static final Set<String> PROTOCOLS = Set.of("tcp", "kafka");

    private KafkaProbeSettingsValidator() {}

    /** Only warns; never fails startup. */
    public static void check(ConfigurableEnvironment environment) {
        // The lists are concatenated in a fixed order (misplaced, unknown, protocol, secured) so
        // that one warning shows them together; e.g. kafka.probe.secured=true plus
        // kafka.probe.protocol=udp gives one line with two messages joined by '; '.
        List<String> problems = new ArrayList<>();
        problems.addAll(misplacedKeys(environment));
        problems.addAll(unknownKeys(environment));
        problems.addAll(unknownProtocol(environment));
        problems.addAll(unparseableSecured(environment));
        if (!problems.isEmpty()) {
            log.warn("Invalid Kafka probe configuration: {}", String.join("; ", problems));
        }
        // The routing warnings are logged apart from the problem list, and may appear even when
        // that list is empty.
        if (isPortRoutingWithProbeSettings(environment)) {
            log.warn(
                "'{}' and '{}.*' are ignored with port routing: the kafka-server probe has no default listener to check and always reports healthy",
                KAFKA_PROBE_ROOT + ".protocol",
                KAFKA_PROBE_ROOT + ".properties"
            );
        }
        // isSecured treats an unparseable kafka.secured as true, so a non-boolean value yields
        // only the parse problem above and not this warning.
        if (isTcpProbeWithHostRouting(environment) && !isSecured(environment)) {
            log.warn(
                "'{}' is false with host routing: the Kafka listener serves TLS but the kafka-server TCP probe connects in plaintext, so its result does not reflect the listener",
                "kafka.secured"
            );
        }
    }

    /**
     * Whether port routing is used while supported probe settings are configured,
     * which port routing ignores.
     */
    private static boolean isPortRoutingWithProbeSettings(ConfigurableEnvironment environment) {
        return (
            KafkaRoutingMode.fromEnvironment(environment) == KafkaRoutingMode.PORT &&
            settingsStartingWith(environment, KAFKA_PROBE_ROOT).keySet().stream().anyMatch(KafkaProbeSettingsValidator::isSupportedProbeKey)
        );
    }

    private static List<String> misplacedKeys(ConfigurableEnvironment environment) {
        return settingsStartingWith(environment, KAFKA_MISPLACED_ROOT + ".")
            .keySet()
            .stream()
            .map(
                key ->
                    "'%s' is not read: the Kafka probe is configured under '%s.*'".formatted(key, KAFKA_PROBE_ROOT)
            )
            .toList();
    }

    /**
     * The prefix has no trailing '.', so the filter lets through only kafka.probe.protocol and
     * kafka.probe.properties.* and reports every other key under the root, with
     * kafka.probe.secured getting its own message.
     */
    private static List<String> unknownKeys(ConfigurableEnvironment environment) {
        // kafka.probe.secured reads like a toggle for the probe but nothing reads
        // it: the TCP probe takes the TLS decision from kafka.secured.
        return settingsStartingWith(environment, KAFKA_PROBE_ROOT)
            .keySet()
            .stream()
            .filter(key -> !isSupportedProbeKey(key))
            .map(key -> isProbeSecuredKey(key) ? probeSecuredMessage(key) : unknownKeyMessage(key))
            .toList();
    }

    private static String unknownKeyMessage(String key) {
        return (
            "'%s' is not a Kafka probe setting; supported: '%s', '%s.*'".formatted(
                    key,
                    KAFKA_PROBE_ROOT + ".protocol",
                    KAFKA_PROBE_ROOT + ".properties"
                )
        );
    }

    private static String probeSecuredMessage(String key) {
        return (
            "'%s' is not read: the TCP probe uses '%s' to choose between TLS and plaintext".formatted(key, "kafka.secured")
        );
    }

    private static boolean isProbeSecuredKey(String key) {
        return sameKey(key, KAFKA_PROBE_SECURED);
    }

    /**
     * Builds a sorted map of every non-blank property whose encoded key starts with the encoded
     * prefix, across all property sources except systemEnvironment. Sources are visited in the
     * environment's order, and putIfAbsent keeps the first value seen for an identical key. The
     * TreeMap gives an alphabetical, stable message order.
     */
    private static Map<String, Object> settingsStartingWith(ConfigurableEnvironment environment, String prefix) {
        String encodedPrefix = EnvironmentUtils.encodedKey(prefix);
        Map<String, Object> settings = new TreeMap<>();
        environment
            .getPropertySources()
            .stream()
            .filter(source -> !"systemEnvironment".equals(source.getName()))
            .forEach(
                source ->
                    EnvironmentUtils.getAllProperties(source)
                        .forEach(
                            (key, value) -> {
                                // Null or blank values are skipped, so a key set to an empty
                                // string counts as not configured.
                                if (EnvironmentUtils.encodedKey(key).startsWith(encodedPrefix) && !isBlank(value)) {
                                    settings.putIfAbsent(key, value);
                                }
                            }
                        )
            );
        return settings;
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    private static List<String> unknownProtocol(ConfigurableEnvironment environment) {
        String protocol = environment.getProperty(KAFKA_PROBE_ROOT + ".protocol");
        // An unset protocol is accepted; otherwise the value is compared lower-cased, so 'TCP' and
        // 'Kafka' pass while 'http' is reported.
        if (protocol == null || PROTOCOLS.contains(protocol.toLowerCase(Locale.ROOT))) {
            return List.of();
        }
        return List.of(
            (
                "'%s' is '%s', not one of %s: any value other than '%s' runs the Kafka protocol check".formatted(
                        KAFKA_PROBE_ROOT + ".protocol",
                        protocol,
                        PROTOCOLS,
                        TCP
                    )
            )
        );
    }

    /**
     * Reports kafka.secured only when a value exists and cannot be converted to Boolean; an absent
     * value reads as the default true.
     */
    private static List<String> unparseableSecured(ConfigurableEnvironment environment) {
        if (readSecured(environment).isPresent()) {
            return List.of();
        }
        return List.of("'%s' is '%s', not a boolean".formatted("kafka.secured", environment.getProperty("kafka.secured")));
    }

    private static boolean isSecured(ConfigurableEnvironment environment) {
        return readSecured(environment).orElse(true);
    }

    /** Absent = TLS, the default; unparseable = empty. */
    private static Optional<Boolean> readSecured(ConfigurableEnvironment environment) {
        try {
            // A value Spring cannot turn into a Boolean, such as 'maybe', raises
            // ConversionException. Catching it yields an empty Optional, not an exception out of
            // check.
            return Optional.of(environment.getProperty("kafka.secured", Boolean.class, true));
        } catch (ConversionException unparseable) {
            return Optional.empty();
        }
    }

    /**
     * Whether host routing is used with the TCP probe, the default protocol.
     */
    private static boolean isTcpProbeWithHostRouting(ConfigurableEnvironment environment) {
        // The protocol defaults to tcp when unset, so host routing with no protocol configured
        // counts as a TCP probe.
        return (
            KafkaRoutingMode.fromEnvironment(environment) == KafkaRoutingMode.HOST &&
            environment.getProperty(KAFKA_PROBE_ROOT + ".protocol", TCP).equalsIgnoreCase(TCP)
        );
    }

    private static boolean isSupportedProbeKey(String key) {
        // kafka.probe.protocol must match in encoded form. The properties branch requires the
        // encoded key to continue with '_' after the encoded 'kafka.probe.properties', so the bare
        // properties key itself is not accepted.
        return (
            sameKey(key, KAFKA_PROBE_ROOT + ".protocol") ||
            EnvironmentUtils.encodedKey(key).startsWith(EnvironmentUtils.encodedKey(KAFKA_PROBE_ROOT + ".properties") + "_")
        );
    }

    private static boolean sameKey(String key, String expected) {
        // Compared in encoded form so different spellings of the same key match.
        return EnvironmentUtils.encodedKey(key).equals(EnvironmentUtils.encodedKey(expected));
    }
}
