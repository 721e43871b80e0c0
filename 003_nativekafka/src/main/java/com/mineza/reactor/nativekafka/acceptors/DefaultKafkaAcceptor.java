package com.mineza.reactor.nativekafka.acceptors;

import com.mineza.reactor.nativekafka.KafkaApiReactor;

import io.gravitee.gateway.reactor.handler.ReactorHandler;
import io.gravitee.node.api.configuration.Configuration;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

import org.slf4j.Logger;

/**
 * Equality uses only the reactor and the evaluated broker pattern, so two acceptors for the same
 * reactor and broker naming are equal even when their bootstrap patterns differ.
 */
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DefaultKafkaAcceptor implements KafkaAcceptor {

    private static final Logger log = NodeLoggerFactory.getLogger(DefaultKafkaAcceptor.class);

    /**
     * With an empty default domain this expands to "{apiHost}." and the trailing-dot removal in
     * evalDomainPattern leaves just the API host.
     */
    private static final String DEFAULT_BOOTSTRAP_DOMAIN_PATTERN = "{apiHost}.{defaultDomain}";
    private static final String DEFAULT_BROKER_DOMAIN_PATTERN =
        "{brokerPrefix}{brokerId}{domainSeparator}{apiHost}.{defaultDomain}";
    private static final String DEFAULT_BROKER_DOMAIN_PATTERN_ACCESS_POINT =
        "{brokerPrefix}{brokerId}{domainSeparator}";

    /**
     * Placeholder of the backend broker identifier in {@code brokerDomainPattern}.
     */
    public static final String PLACEHOLDER_BROKER_ID = "{brokerId}";

    /**
     * Placeholder of the backend (virtual cluster) identifier in {@code brokerDomainPattern}.
     */
    public static final String PLACEHOLDER_CLUSTER_INDEX = "{clusterIndex}";

    /**
     * Placeholder of the real backend broker identifier. Like {@link #PLACEHOLDER_CLUSTER_INDEX}, it becomes a named
     * group in the compiled pattern, and is read as the broker id when {@link #PLACEHOLDER_BROKER_ID} is absent.
     */
    public static final String PLACEHOLDER_REAL_BROKER_ID = "{realBrokerId}";

    private static final String GROUP_BROKER_ID = "brokerId";
    private static final String GROUP_CLUSTER_INDEX = "clusterIndex";
    private static final String GROUP_REAL_BROKER_ID = "realBrokerId";

    private static final String BROKER_DOMAIN_PATTERN_PROPERTY = "kafka.routingHostMode.brokerDomainPattern";
    private static final String VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN_PROPERTY =
        "kafka.routingHostMode.virtualClusterBrokerDomainPattern";

    /**
     * Resolve the broker domain pattern. For virtual clusters, the virtual cluster property takes precedence, and the
     * resulting pattern must distinguish both the backend and the broker, otherwise it is rejected.
     */
    private static String resolveBrokerDomainPattern(Configuration configuration, boolean virtualClusterBacked) {
        String pattern = null;
        if (virtualClusterBacked) {
            pattern = configuration.getProperty(VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN_PROPERTY, String.class, null);
        }
        // A blank virtual cluster pattern counts as unset, so it falls back to the general broker
        // pattern or the built-in default.
        if (pattern == null || pattern.isBlank()) {
            pattern = configuration.getProperty(
                BROKER_DOMAIN_PATTERN_PROPERTY,
                String.class,
                DEFAULT_BROKER_DOMAIN_PATTERN
            );
        }
        // The check runs after the fallback, so the built-in default, which contains {brokerId},
        // always passes it.
        if (virtualClusterBacked) {
            requireBackendDistinguishingPattern(pattern);
        }
        return pattern;
    }

    private static void requireBackendDistinguishingPattern(String pattern) {
        // A single {brokerId} is enough. Without it, both {clusterIndex} and {realBrokerId} must
        // be present, or the domain could not tell backends apart.
        if (pattern.contains(PLACEHOLDER_BROKER_ID)) {
            return;
        }
        if (pattern.contains(PLACEHOLDER_CLUSTER_INDEX) && pattern.contains(PLACEHOLDER_REAL_BROKER_ID)) {
            return;
        }
        throw new IllegalArgumentException(
            "'%s' must identify both the backend and the broker: use '%s', or '%s' together with '%s'. Got: %s".formatted(
                VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN_PROPERTY,
                PLACEHOLDER_BROKER_ID,
                PLACEHOLDER_REAL_BROKER_ID,
                PLACEHOLDER_CLUSTER_INDEX,
                pattern
            )
        );
    }

    /**
     * Expand placeholders of the pattern: {@code brokerPrefix}, {@code domainSeparator}, {@code apiHost},
     * {@code domain} and {@code defaultDomain}, then drop a trailing dot.
     *
     * @param pattern        the domain name pattern with placeholders, broker id excluded.
     * @param brokerPrefix   the broker prefix of domain name.
     * @param domainSeparator the separator between the broker prefix and the domain.
     * @param apiHost        the subdomain of API.
     * @param defaultDomain  the default subdomain.
     * @return the expansion of pattern.
     */
    private static String evalDomainPattern(
        String pattern,
        String brokerPrefix,
        String domainSeparator,
        String apiHost,
        String defaultDomain
    ) {
        // {brokerId}, {clusterIndex} and {realBrokerId} are left in place for buildPattern.
        // Example: apiHost "orders", defaultDomain "kafka.local", prefix "broker-", separator "-"
        // turns the default broker pattern into "broker-{brokerId}-orders.kafka.local".
        return pattern
            .replace("{brokerPrefix}", brokerPrefix)
            .replace("{domainSeparator}", domainSeparator)
            .replace("{apiHost}", apiHost)
            .replace("{domain}", defaultDomain)
            .replace("{defaultDomain}", defaultDomain)
            .replaceAll("\\.$", "");
    }

    /**
     * Given a domain name, build the bootstrap and broker domain patterns.
     *
     * @param reactor          the Kafka API reactor.
     * @param configuration    the gateway node configuration.
     * @param apiHost          the subdomain of API.
     * @param domainName       the domain name, possibly containing the {@code {apiHost}} placeholder.
     * @return the Kafka acceptor.
     */
    public static DefaultKafkaAcceptor createForDomain(
        ReactorHandler reactor,
        Configuration configuration,
        String apiHost,
        String domainName
    ) {
        return createForDomain(reactor, configuration, apiHost, domainName, false);
    }

    public static DefaultKafkaAcceptor createForDomain(
        ReactorHandler reactor,
        Configuration configuration,
        String apiHost,
        String domainName,
        boolean virtualClusterBacked
    ) {
        // A domain without {apiHost} is taken as the default domain and goes through the
        // configuration-driven constructor.
        if (!domainName.contains("{apiHost}")) {
            return new DefaultKafkaAcceptor(reactor, apiHost, domainName, configuration, virtualClusterBacked);
        }

        String brokerPrefix = configuration.getProperty(
            "kafka.routingHostMode.brokerPrefix",
            String.class,
            "broker-"
        );
        String domainSeparator = configuration.getProperty(
            "kafka.routingHostMode.domainSeparator",
            String.class,
            "-"
        );
        // The domain already carries the full host, so {defaultDomain} expands to nothing and any
        // dot left at the end is dropped.
        String hostDefaultDomain = "";

        String bootstrapDomainPatternEvaluated = evalDomainPattern(
            domainName,
            brokerPrefix,
            domainSeparator,
            apiHost,
            hostDefaultDomain
        );
        // The broker pattern here is always the access point prefix plus the domain. Example:
        // "{apiHost}.kafka.local" with apiHost "orders" gives
        // "broker-{brokerId}-orders.kafka.local". It is not passed through
        // requireBackendDistinguishingPattern.
        String brokerDomainPatternEvaluated = evalDomainPattern(
            DEFAULT_BROKER_DOMAIN_PATTERN_ACCESS_POINT + domainName,
            brokerPrefix,
            domainSeparator,
            apiHost,
            hostDefaultDomain
        );
        return new DefaultKafkaAcceptor(reactor, bootstrapDomainPatternEvaluated, brokerDomainPatternEvaluated);
    }

    @EqualsAndHashCode.Include
    private final ReactorHandler reactor;
    private final Pattern bootstrapDomainPattern;
    private final Pattern brokerDomainPattern;
    @EqualsAndHashCode.Include
    private final String brokerDomainPatternEvaluated;
    private final String bootstrapDomainPatternEvaluated;

    /**
     * Create Kafka acceptor with evaluated domain patterns.
     *
     * @param reactor                     the Kafka API reactor.
     * @param bootstrapDomainPatternEvaluated the evaluated bootstrap domain pattern.
     * @param brokerDomainPatternEvaluated the evaluated broker domain pattern.
     */
    private DefaultKafkaAcceptor(
        ReactorHandler reactor,
        String bootstrapDomainPatternEvaluated,
        String brokerDomainPatternEvaluated
    ) {
        this.reactor = reactor;
        this.bootstrapDomainPatternEvaluated = bootstrapDomainPatternEvaluated;
        this.bootstrapDomainPattern = this.buildPattern(bootstrapDomainPatternEvaluated);
        this.brokerDomainPatternEvaluated = brokerDomainPatternEvaluated;
        this.brokerDomainPattern = this.buildPattern(brokerDomainPatternEvaluated);
    }

    public DefaultKafkaAcceptor(
        ReactorHandler reactor,
        String apiHost,
        String defaultDomain,
        Configuration configuration
    ) {
        this(reactor, apiHost, defaultDomain, configuration, false);
    }

    public DefaultKafkaAcceptor(
        ReactorHandler reactor,
        String apiHost,
        String defaultDomain,
        Configuration configuration,
        boolean virtualClusterBacked
    ) {
        this.reactor = reactor;

        String brokerPrefix = configuration.getProperty(
            "kafka.routingHostMode.brokerPrefix",
            String.class,
            "broker-"
        );
        String domainSeparator = configuration.getProperty(
            "kafka.routingHostMode.domainSeparator",
            String.class,
            "-"
        );
        // A null default domain means the node configuration supplies it, falling back to an empty
        // string.
        String hostDefaultDomain =
            defaultDomain == null
                ? configuration.getProperty(
                    "kafka.routingHostMode.defaultDomain",
                    String.class,
                    ""
                )
                : defaultDomain;

        String bootstrapDomainPattern = configuration.getProperty(
            "kafka.routingHostMode.bootstrapDomainPattern",
            String.class,
            DEFAULT_BOOTSTRAP_DOMAIN_PATTERN
        );
        String brokerDomainPattern = resolveBrokerDomainPattern(configuration, virtualClusterBacked);

        this.bootstrapDomainPatternEvaluated = evalDomainPattern(
            bootstrapDomainPattern,
            brokerPrefix,
            domainSeparator,
            apiHost,
            hostDefaultDomain
        );
        this.bootstrapDomainPattern = this.buildPattern(this.bootstrapDomainPatternEvaluated);

        this.brokerDomainPatternEvaluated = evalDomainPattern(
            brokerDomainPattern,
            brokerPrefix,
            domainSeparator,
            apiHost,
            hostDefaultDomain
        );
        this.brokerDomainPattern = this.buildPattern(this.brokerDomainPatternEvaluated);
    }

    public DefaultKafkaAcceptor(KafkaApiReactor reactor, String host, Configuration configuration) {
        this(reactor, host, null, configuration, false);
    }

    public DefaultKafkaAcceptor(KafkaApiReactor reactor, String host, Configuration configuration, boolean virtualClusterBacked) {
        this(reactor, host, null, configuration, virtualClusterBacked);
    }

    /**
     * Build the warning to emit when the virtual cluster broker domain pattern is configured for a virtual cluster
     * backed api on a gateway routing through access points, where that property is ignored.
     *
     * @return the warning message, or empty when the api is not virtual cluster backed or the property is not set.
     */
    public static Optional<String> ignoredVirtualClusterPatternWarning(Configuration configuration, boolean virtualClusterBacked) {
        // The warning only applies to virtual-cluster-backed APIs with a non-blank property. A
        // blank value is treated as unset, as in resolveBrokerDomainPattern.
        if (!virtualClusterBacked) {
            return Optional.empty();
        }
        String pattern = configuration.getProperty(VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN_PROPERTY, String.class, null);
        if (pattern == null || pattern.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(
            VIRTUAL_CLUSTER_BROKER_DOMAIN_PATTERN_PROPERTY +
            " is set to '" +
            pattern +
            "' but this gateway routes through access points, where the broker domain comes from the access point. " +
            "The pattern is ignored: broker connections will be advertised on the access point's naming, not on this one. " +
            "Remove the property, or move this api to a gateway using kafka.routingHostMode.domains."
        );
    }

    private Pattern buildPattern(String pattern) {
        // Dots are escaped first so they match literally. The placeholders contain no dots, so
        // this step leaves them intact for the group substitution below.
        String regex = pattern.replace(".", "\\.");
        regex = asNamedGroup(regex, PLACEHOLDER_BROKER_ID, GROUP_BROKER_ID);
        regex = asNamedGroup(regex, PLACEHOLDER_CLUSTER_INDEX, GROUP_CLUSTER_INDEX);
        regex = asNamedGroup(regex, PLACEHOLDER_REAL_BROKER_ID, GROUP_REAL_BROKER_ID);
        return Pattern.compile(regex);
    }

    /**
     * Replace the first occurrence of {@code placeholder} by a named numeric capture group and turn every one of its
     * later occurrences into a back reference, so that all occurrences must carry the same value for the domain to match.
     */
    private static String asNamedGroup(String regex, String placeholder, String group) {
        int first = regex.indexOf(placeholder);
        if (first < 0) {
            return regex;
        }
        // Only the first occurrence defines the group. For example, "{brokerId}-x-{brokerId}"
        // becomes "(?<brokerId>[0-9]+)-x-\k<brokerId>".
        String head = regex.substring(0, first) + "(?<" + group + ">[0-9]+)";
        String tail = regex.substring(first + placeholder.length()).replace(placeholder, "\\k<" + group + ">");
        return head + tail;
    }

    private static int groupOrMissing(Matcher matcher, String patternText, String placeholder, String group) {
        // Asking a Matcher for a group name absent from the regex throws IllegalArgumentException,
        // so an absent placeholder is reported as -1 instead. A digit run beyond int range makes
        // parseInt throw NumberFormatException.
        if (!patternText.contains(placeholder)) {
            return -1;
        }
        String value = matcher.group(group);
        return value == null ? -1 : Integer.parseInt(value);
    }

    @Override
    public String brokerDomainPatternEvaluated() {
        return brokerDomainPatternEvaluated;
    }

    public String bootstrapDomainPatternEvaluated() {
        return bootstrapDomainPatternEvaluated;
    }

    @Override
    public String toString() {
        // This is the compiled broker regex, which compareTo relies on for ordering.
        return brokerDomainPattern.toString();
    }

    @Override
    public KafkaAcceptor accept(String sni) {
        if (sni == null || sni.isEmpty()) {
            log.debug("Reject empty sni: {}", sni);
            return null;
        }
        if (brokerDomainPattern == null || bootstrapDomainPattern == null) {
            log.debug(
                "Reject empty brokerDomainPattern or bootstrapDomainPattern: {} {}",
                brokerDomainPattern,
                bootstrapDomainPattern
            );
            return null;
        }
        // One acceptor serves both bootstrap and broker hosts, so matching either pattern accepts
        // the SNI.
        if (brokerDomainPattern.matcher(sni).matches() || bootstrapDomainPattern.matcher(sni).matches()) {
            return this;
        }
        return null;
    }

    @Override
    public int brokerId(String sni) {
        if (sni == null) {
            return -1;
        }
        Matcher m = brokerDomainPattern.matcher(sni);
        if (!m.matches()) {
            return -1;
        }
        // {brokerId} wins when present. {realBrokerId} is read only when the pattern lacks
        // {brokerId}.
        int brokerId = groupOrMissing(m, brokerDomainPatternEvaluated, PLACEHOLDER_BROKER_ID, GROUP_BROKER_ID);
        if (brokerId != -1) {
            return brokerId;
        }
        return groupOrMissing(m, brokerDomainPatternEvaluated, PLACEHOLDER_REAL_BROKER_ID, GROUP_REAL_BROKER_ID);
    }

    @Override
    public OptionalInt clusterIndex(String sni) {
        if (sni == null) {
            return OptionalInt.empty();
        }
        // The cluster index is only ever read from broker hosts. A bootstrap host that matches
        // only the bootstrap pattern yields empty.
        Matcher m = brokerDomainPattern.matcher(sni);
        if (!m.matches()) {
            return OptionalInt.empty();
        }
        int clusterIndex = groupOrMissing(m, brokerDomainPatternEvaluated, PLACEHOLDER_CLUSTER_INDEX, GROUP_CLUSTER_INDEX);
        return clusterIndex == -1 ? OptionalInt.empty() : OptionalInt.of(clusterIndex);
    }

    @Override
    public ReactorHandler reactor() {
        return reactor;
    }

    @Override
    public int compareTo(KafkaAcceptor o) {
        // Orders case-insensitively by broker regex text, so only the patterns decide the order,
        // not the reactors.
        return toString().toLowerCase().compareTo(o.toString().toLowerCase());
    }
}
