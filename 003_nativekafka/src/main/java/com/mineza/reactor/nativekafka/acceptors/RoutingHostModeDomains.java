package com.mineza.reactor.nativekafka.acceptors;

import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Resolves the domains hosted by the {@code routing-host-mode} acceptor.
 * <p>
 * The canonical configuration is an indexed list:
 *
 * <pre>
 * kafka:
 *   routingHostMode:
 *     domains:
 *       - kafka-1.example.com
 *       - kafka-2.example.com
 * </pre>
 * <p>
 * A scalar for the same key is rejected: a list must be used.
 * <p>
 * The deprecated scalar {@code kafka.routingHostMode.defaultDomain} is still accepted
 * (read as a single-entry list) but logs a warning.
 */
public final class RoutingHostModeDomains {

    private static final Logger log = NodeLoggerFactory.getLogger(RoutingHostModeDomains.class);

    public static final String DOMAINS_PROPERTY = "kafka.routingHostMode.domains";

    @Deprecated
    public static final String DEFAULT_DOMAIN_PROPERTY = "kafka.routingHostMode.defaultDomain";

    private RoutingHostModeDomains() {}

    /**
     * Resolves and validates the configured domains.
     *
     * @param configuration the node configuration
     * @return the (possibly deprecated-property-backed) ordered, validated domain list, empty when none is configured
     * @throws IllegalArgumentException when the configuration is malformed
     */
    public static List<String> resolve(Configuration configuration) {
        Resolved resolved = read(configuration);
        // The property that supplied the list is passed along so errors name the key the user
        // actually set.
        validate(resolved.domains(), resolved.property());
        return resolved.domains();
    }

    private static Resolved read(Configuration configuration) {
        // The indexed list is read first, so a valid list always wins and the scalar and
        // deprecated checks below only run when no '[0]' entry exists.
        List<String> domains = readIndexed(configuration, DOMAINS_PROPERTY);
        if (!domains.isEmpty()) {
            return new Resolved(domains, DOMAINS_PROPERTY);
        }

        // A non-blank scalar under the list key is rejected rather than read as a one-element
        // list; a blank one is ignored and resolution moves on to the deprecated key.
        String scalarDomains = configuration.getProperty(DOMAINS_PROPERTY, String.class, null);
        if (scalarDomains != null && !scalarDomains.trim().isEmpty()) {
            throw new IllegalArgumentException(
                "Invalid '" + DOMAINS_PROPERTY + "' configuration: it must be a list (e.g. '" + DOMAINS_PROPERTY + "[0]', '" + DOMAINS_PROPERTY +
                "[1]', ...), not a single value. Use the deprecated '" + DEFAULT_DOMAIN_PROPERTY + "' for a single domain."
            );
        }

        // The deprecated key is honoured only when the list key yields nothing, and its value is
        // trimmed into a mutable single-entry list.
        String single = configuration.getProperty(DEFAULT_DOMAIN_PROPERTY, String.class, null);
        if (single != null && !single.trim().isEmpty()) {
            log.warn("'{}' is deprecated and will be removed in a future release; configure '{}' (a list) instead.",
                DEFAULT_DOMAIN_PROPERTY, DOMAINS_PROPERTY);
            List<String> legacy = new ArrayList<>();
            legacy.add(single.trim());
            return new Resolved(legacy, DEFAULT_DOMAIN_PROPERTY);
        }

        // A list written under the deprecated key is rejected, so it can never silently stand in
        // for the list key.
        if (configuration.getProperty(DEFAULT_DOMAIN_PROPERTY + "[0]", String.class, null) != null) {
            throw new IllegalArgumentException(
                "Invalid '" + DEFAULT_DOMAIN_PROPERTY + "' configuration: it accepts a single value only. Use '" + DOMAINS_PROPERTY +
                "' (a list) for multiple domains."
            );
        }

        // nothing configured: an empty list
        return new Resolved(new ArrayList<>(), DOMAINS_PROPERTY);
    }

    private static List<String> readIndexed(Configuration configuration, String base) {
        List<String> values = new ArrayList<>();
        // Reading stops at the first missing index, so a gap ends the list: '[0]', '[1]', '[3]'
        // yields two domains.
        for (int idx = 0; ; idx++) {
            String value = configuration.getProperty(base + "[" + idx + "]", String.class, null);
            if (value == null) {
                break;
            }
            // Entries are trimmed, so a whitespace-only entry becomes empty and fails validation
            // with its index.
            values.add(value.trim());
        }
        return values;
    }

    private static void validate(List<String> domains, String property) {
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < domains.size(); i++) {
            String domain = domains.get(i);
            if (domain.isEmpty()) {
                throw new IllegalArgumentException("Invalid '" + property + "' configuration: domain entry at index " + i + " is empty");
            }
            // Duplicates are compared case-insensitively with Locale.ROOT: "Kafka-1.example.com"
            // and "kafka-1.example.com" collide, and the error names the later entry.
            if (!seen.add(domain.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Invalid '" + property + "' configuration: duplicate domain '" + domain + "'");
            }
        }
    }

    /**
     * The domain list together with the property that supplied it.
     */
    private record Resolved(List<String> domains, String property) {}
}
