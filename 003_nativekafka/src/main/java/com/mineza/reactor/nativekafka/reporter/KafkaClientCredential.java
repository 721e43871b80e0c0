/*
 * Derives the security type and token recorded on Kafka connection metrics. indexSecurityTypes
 * maps an API's plan ids to reporter security types once, logging plans it cannot map. resolve
 * looks up the connection's plan attribute in that map and, for OAuth2 and JWT plans, takes the
 * subscription's client id as the token. applyTo copies the pair onto a Metrics object. Any lookup
 * miss yields NONE, which applyTo ignores.
 */
package com.mineza.reactor.nativekafka.reporter;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;
import com.mineza.reactor.nativekafka.utils.PlanSecurityTypes;

import io.gravitee.definition.model.v4.nativeapi.NativePlan;
import io.gravitee.gateway.api.service.Subscription;
import io.gravitee.gateway.reactive.handlers.api.v4.NativeApi;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.reporter.api.http.SecurityType;
import io.gravitee.reporter.api.v4.metric.Metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** The security type and token reported for a Kafka connection. */
record KafkaClientCredential(SecurityType securityType, String securityToken) {
    private static final Logger log = NodeLoggerFactory.getLogger(KafkaClientCredential.class);
    /**
     * Shared result for connections whose plan is unknown or unmapped. Both fields are null.
     */
    static final KafkaClientCredential NONE = new KafkaClientCredential(null, null);

    /**
     * The result is immutable. With plans "p1" (jwt) and "p2" (keyless), the map holds only p1 to
     * JWT.
     */
    static Map<String, SecurityType> indexSecurityTypes(NativeApi api) {
        List<NativePlan> plans = api.getDefinition().getPlans();
        // An API whose definition has no plan list yields an empty map, so every connection
        // resolves to NONE.
        if (plans == null) return Map.of();

        Map<String, SecurityType> byPlanId = new HashMap<>();
        for (NativePlan plan : plans) {
            SecurityType securityType = toSecurityType(plan);
            // Only plans with a security type that maps to nothing reach the warning check, and
            // keyless-style plans are filtered out inside it.
            if (securityType == null) {
                warnIfUnexpectedPlanType(api, plan);
            } else if (plan.getId() == null) {
                // Map.copyOf rejects null keys: one id-less plan would break the lookup of every plan.
                ApiLog.warn(
                    api.getId(),
                    log,
                    "Plan with security type [{}] has no id: connection metrics for this plan will carry no securityType.",
                    plan.getSecurity().getType()
                );
            } else {
                // If two plans share an id, the later one in the list wins.
                byPlanId.put(plan.getId(), securityType);
            }
        }
        return Map.copyOf(byPlanId);
    }

    // Warns about a secured plan whose type has no reporter SecurityType equivalent.
    private static void warnIfUnexpectedPlanType(NativeApi api, NativePlan plan) {
        // Each null check comes before the call that needs it, so a plan without security settings
        // is skipped silently.
        if (plan.getSecurity() != null && plan.getSecurity().getType() != null && !PlanSecurityTypes.isUnauthenticated(plan)) {
            ApiLog.warn(
                api.getId(),
                log,
                "Plan [{}] has security type [{}], which has no reporter SecurityType equivalent: connection metrics for this plan will carry no securityType.",
                plan.getId(),
                plan.getSecurity().getType()
            );
        }
    }

    /**
     * The map is expected to come from indexSecurityTypes for the same API.
     */
    static KafkaClientCredential resolve(KafkaConnectionContextInternal ctx, Map<String, SecurityType> securityTypeByPlanId) {
        String planId = ctx.getAttribute("gravitee.attribute.plan");
        // A missing plan attribute and a plan id absent from the map both lead to NONE.
        SecurityType securityType = planId != null ? securityTypeByPlanId.get(planId) : null;
        if (securityType == null) {
            return NONE;
        }
        // API-key plans report their type with no token.
        if (securityType != SecurityType.OAUTH2 && securityType != SecurityType.JWT) {
            return new KafkaClientCredential(securityType, null);
        }
        return new KafkaClientCredential(securityType, clientId(ctx));
    }

    /**
     * NONE leaves the metrics untouched rather than overwriting an existing type with null.
     */
    void applyTo(Metrics metrics) {
        if (securityType == null) {
            return;
        }
        metrics.setSecurityType(securityType);
        // The token can be null even for OAuth2 or JWT when the subscription has no client id.
        metrics.setSecurityToken(securityToken);
    }

    // Client id of the connection's subscription, or null when absent or blank.
    private static String clientId(KafkaConnectionContextInternal ctx) {
        Subscription subscription = ctx.getInternalAttribute("subscription");
        if (subscription == null) {
            return null;
        }
        // An empty or whitespace-only client id is reported as null rather than as a token.
        String clientId = subscription.getClientId();
        return clientId != null && !clientId.isBlank() ? clientId : null;
    }

    private static SecurityType toSecurityType(NativePlan plan) {
        if (plan.getSecurity() == null || plan.getSecurity().getType() == null) {
            return null;
        }
        // The normalized type is matched against three names. Any other value, keyless included,
        // returns null and so is left out of the index.
        return switch (PlanSecurityTypes.normalize(plan.getSecurity().getType())) {
            case "oauth2" -> SecurityType.OAUTH2;
            case "jwt" -> SecurityType.JWT;
            case "api-key" -> SecurityType.API_KEY;
            default -> null;
        };
    }
}
