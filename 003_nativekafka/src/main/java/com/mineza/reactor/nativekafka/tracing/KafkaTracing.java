package com.mineza.reactor.nativekafka.tracing;

import static com.mineza.reactor.nativekafka.tracing.KafkaTracingHelper.*;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;

import io.gravitee.definition.model.v4.nativeapi.NativePlan;
import io.gravitee.definition.model.v4.plan.AbstractPlan;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.reactivex.rxjava3.core.Completable;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;

/**
 * Facade for Kafka-specific distributed tracing within the native Kafka reactor.
 *
 * <p>Encapsulates tracing logic (per-request spans, policy spans, authentication spans,
 * and phase spans) behind a single instance.
 *
 * <p>Span hierarchy:
 * <ol>
 *   <li>Root span (connection-level), read from the execution context</li>
 *   <li>Per-request span — managed by {@code KafkaTracing} (start/end)</li>
 *   <li>Policy/phase/flow spans — managed by {@code KafkaTracing} (wrap methods)</li>
 * </ol>
 */
public class KafkaTracing {

    /** Attribute key used to store the per-request span in the execution context. */
    static final String ATTR_INTERNAL_REQUEST_SPAN = "tracing.request.span";

    /** Attribute key used to store the current phase span in the execution context. */
    static final String ATTR_INTERNAL_PHASE_SPAN = "tracing.phase.span";

    /** Per-API-key base attributes computed once at class load time; avoids allocation per request. */
    private static final Map<ApiKeys, Map<String, String>> PER_REQUEST_SPAN_ATTRIBUTES = new EnumMap<>(ApiKeys.class);

    static {
        // Every ApiKeys constant gets an entry, so the lookup in startPerRequestSpan never returns
        // null for a non-null key. Each entry is an immutable Map.of, so it must be copied before
        // more attributes are added.
        for (final ApiKeys key : ApiKeys.values()) {
            PER_REQUEST_SPAN_ATTRIBUTES.put(
                key,
                Map.of(ATTR_KAFKA_API_KEY, key.name(), ATTR_MESSAGING_SYSTEM, MESSAGING_SYSTEM_KAFKA)
            );
        }
    }

    private final KafkaTracingConfig config;
    private final Map<String, NativePlan> plansById;

    /**
     * Creates a new KafkaTracing facade.
     *
     * @param config tracing configuration (enabled state, level, and API key filter)
     * @param plans  plans configured on the API, used to resolve the selected plan ID
     *               into a human-readable name
     */
    public KafkaTracing(final KafkaTracingConfig config, final List<NativePlan> plans) {
        this.config = config;
        // Duplicate plan ids keep the first plan (merge function (a, b) -> a), so they don't
        // throw. A null list gives an empty map, and no plan attributes are added to the
        // authentication span.
        this.plansById =
            plans != null
                ? plans
                    .stream()
                    .collect(Collectors.toMap(AbstractPlan::getId, Function.identity(), (a, b) -> a))
                : Map.of();
    }

    // ------------------------------------------------------------------ //
    //  Per-request span lifecycle
    // ------------------------------------------------------------------ //

    /**
     * Starts a per-request span as a child of the connection root span.
     *
     * <p>No-op when:
     * <ul>
     *   <li>The API key is not to be traced according to the {@link KafkaTracingConfig}.</li>
     *   <li>The root span is not present in the execution context.</li>
     * </ul>
     */
    public void startPerRequestSpan(
        final BaseExecutionContext ctx,
        final ApiKeys apiKey,
        final RequestHeader header,
        final AbstractRequest request
    ) {
        // This checks only the API-key filter, not isEnabled. Disabled tracing is covered here
        // only when the config says false for every key, as the noop config does.
        if (!config.shouldTraceApiKey(apiKey)) {
            return;
        }

        // Without a connection root span there is nothing to parent to, so no request span is
        // created and endPerRequestSpan later returns early.
        final Span rootSpan = (Span) ctx.getInternalAttribute("analytics.tracing.root.span");
        if (rootSpan == null) {
            return;
        }

        final Map<String, String> baseAttrs = PER_REQUEST_SPAN_ATTRIBUTES.get(apiKey);
        // Sized for the base attributes plus a few extracted ones. The copy keeps the shared
        // per-key maps unmodified.
        final Map<String, String> spanAttributes = new HashMap<>(baseAttrs.size() + 8);
        spanAttributes.putAll(baseAttrs);
        // The order of putAll calls matters. On a key clash, request attributes override header
        // attributes, which override the base attributes.
        spanAttributes.putAll(KafkaSpanAttributeExtractor.fromHeader(apiKey, header));
        spanAttributes.putAll(KafkaSpanAttributeExtractor.fromRequest(apiKey, request));

        final Span requestSpan = ctx
            .getTracer()
            .startSpanWithParentFrom(
                rootSpan,
                InternalRequest
                    .builder()
                    .name(apiKey.name())
                    .attributes(spanAttributes)
                    .spanKind(KafkaSpanAttributeExtractor.spanKindFor(apiKey))
                    .build()
            );

        // Stored on the context so endPerRequestSpan and wrapPhase can find it. Only one request
        // span is held per context, so each start must be matched by an end before the next start.
        ctx.setInternalAttribute(ATTR_INTERNAL_REQUEST_SPAN, requestSpan);
    }

    /**
     * Ends the per-request span, enriching it with response-level attributes before closing.
     *
     * @param ctx      the execution context
     * @param apiKey   the request API key (may be null)
     * @param response the Kafka response (may be null)
     * @param error    non-null when the request ended with an error
     */
    public void endPerRequestSpan(
        final BaseExecutionContext ctx,
        final ApiKeys apiKey,
        final AbstractResponse response,
        final Throwable error
    ) {
        final Span requestSpan = (Span) ctx.getInternalAttribute(ATTR_INTERNAL_REQUEST_SPAN);
        if (requestSpan == null) {
            return;
        }

        // Response attributes are added only when both values are present. The two-argument
        // overload therefore always closes the span without them.
        if (response != null && apiKey != null) {
            final Map<String, String> responseAttrs = KafkaSpanAttributeExtractor.fromResponse(apiKey, response);
            responseAttrs.forEach(requestSpan::withAttribute);
        }

        final Tracer tracer = ctx.getTracer();
        if (error != null) {
            tracer.endOnError(requestSpan, error.getMessage());
        } else {
            tracer.end(requestSpan);
        }

        // Removing the attribute makes a repeated end call a no-op. It also stops later phase
        // spans from being parented to an ended span.
        ctx.removeInternalAttribute(ATTR_INTERNAL_REQUEST_SPAN);
    }

    /**
     * Overload for cases where the API key and response are not available.
     */
    public void endPerRequestSpan(final BaseExecutionContext ctx, final Throwable error) {
        endPerRequestSpan(ctx, null, null, error);
    }

    /**
     * Returns {@code true} if tracing is enabled and this API key should be traced according
     * to the current {@link KafkaTracingConfig}.
     */
    public boolean shouldTrace(final ApiKeys apiKey) {
        // Unlike shouldTraceApiKey, this also requires tracing to be enabled.
        return config.isEnabled() && config.shouldTraceApiKey(apiKey);
    }

    // ------------------------------------------------------------------ //
    //  Authentication span
    // ------------------------------------------------------------------ //

    /**
     * Wraps the authentication completable with a dedicated {@code Authentication} span.
     *
     * <p>The span is parented to the root connection span and enriched with auth method,
     * principal, selected plan name, and security type in {@code doOnComplete}/{@code doOnError}.
     *
     * <p>When tracing is disabled, returns the upstream completable unchanged.
     *
     * @param ctx      the connection context
     * @param upstream the authentication completable
     * @return a completable that opens/closes the Authentication span around the upstream
     */
    public Completable wrapAuthentication(final KafkaConnectionContextInternal ctx, final Completable upstream) {
        if (!config.isEnabled()) {
            return upstream;
        }
        // Resolves to "tracing.span.Authentication".
        final String spanAttrKey = ATTR_PREFIX_SPAN + SPAN_AUTHENTICATION;
        return upstream
            .doOnSubscribe(disposable -> {
                // The span is started on each subscription. Subscribing twice starts a second span
                // and overwrites the stored one.
                final Span parent = (Span) ctx.getInternalAttribute("analytics.tracing.root.span");
                final Span span = ctx
                    .getTracer()
                    .startSpanWithParentFrom(parent, InternalRequest.builder().name(SPAN_AUTHENTICATION).build());
                ctx.setInternalAttribute(spanAttrKey, span);
            })
            .doOnComplete(() -> {
                // Complete and error are mutually exclusive, and the attribute is removed after
                // ending. The null check therefore keeps a span from being ended twice.
                final Span span = (Span) ctx.getInternalAttribute(spanAttrKey);
                if (span != null) {
                    // Enrichment runs at termination rather than at subscribe time. This way the
                    // principal, SASL mechanism and plan set during authentication are visible.
                    enrichAuthSpan(span, ctx);
                    ctx.getTracer().end(span);
                    ctx.removeInternalAttribute(spanAttrKey);
                }
            })
            .doOnError(throwable -> {
                final Span span = (Span) ctx.getInternalAttribute(spanAttrKey);
                if (span != null) {
                    enrichAuthSpan(span, ctx);
                    ctx.getTracer().endOnError(span, throwable.getMessage());
                    ctx.removeInternalAttribute(spanAttrKey);
                }
            });
    }

    private void enrichAuthSpan(final Span span, final KafkaConnectionContextInternal ctx) {
        final String saslMechanism = ctx.saslMechanism();
        // A missing SASL mechanism is reported as PLAINTEXT.
        if (saslMechanism != null) {
            span.withAttribute(ATTR_AUTH_METHOD, AUTH_METHOD_SASL);
            span.withAttribute(ATTR_AUTH_SASL_MECHANISM, saslMechanism);
        } else {
            span.withAttribute(ATTR_AUTH_METHOD, AUTH_METHOD_PLAINTEXT);
        }
        if (ctx.principal() != null) {
            span.withAttribute(ATTR_AUTH_PRINCIPAL, ctx.principal().getName());
        }
        // The plan id is mapped to a name through plansById. An id not in the configured plans
        // adds no plan or security attributes.
        final String planId = (String) ctx.getAttribute("gravitee.attribute.plan");
        if (planId != null) {
            final NativePlan plan = plansById.get(planId);
            if (plan != null) {
                span.withAttribute(ATTR_AUTH_PLAN, plan.getName());
                if (plan.getSecurity() != null) {
                    span.withAttribute(ATTR_AUTH_SECURITY_TYPE, plan.getSecurity().getType());
                }
            }
        }
    }

    // ------------------------------------------------------------------ //
    //  Phase/flow/policy span lifecycle
    // ------------------------------------------------------------------ //

    /**
     * Wraps a phase completable with a phase span parented to the current per-request span,
     * or to the root span when no per-request span is present.
     *
     * <p>When the {@link io.gravitee.gateway.opentelemetry.TracingContext} is not verbose this
     * method returns the upstream completable unchanged.
     *
     * @param ctx      execution context
     * @param phase    the KAFKA-compatible phase to wrap
     * @param upstream the phase completable built from the policy chain
     * @return a completable that opens a span around the upstream, or upstream unchanged
     */
    public Completable wrapPhase(final BaseExecutionContext ctx, final ExecutionPhase phase, final Completable upstream) {
        if (!config.isVerbose()) {
            return upstream;
        }
        // The root span is read once, when wrapPhase is called, and captured as the fallback
        // parent.
        final Span rootSpan = (Span) ctx.getInternalAttribute("analytics.tracing.root.span");
        if (rootSpan == null) {
            return upstream;
        }

        final Map<String, String> attributes = Map.of(ATTR_GRAVITEE_EXECUTION_PHASE, KafkaTracingHelper.kafkaPhaseLabel(phase));
        return upstream
            .doOnSubscribe(disposable -> {
                // The request span is read at subscription time, so a request span started after
                // wrapPhase was called still becomes the parent.
                final Span parent = (Span) ctx.getInternalAttribute(ATTR_INTERNAL_REQUEST_SPAN);
                final Span effectiveParent = parent != null ? parent : rootSpan;
                final Span span = ctx
                    .getTracer()
                    .startSpanWithParentFrom(
                        effectiveParent,
                        InternalRequest.builder().name(KafkaTracingHelper.phaseSpanName(phase)).attributes(attributes).build()
                    );
                // Flows and policies find their parent through this attribute.
                ctx.setInternalAttribute(ATTR_INTERNAL_PHASE_SPAN, span);
            })
            .doFinally(() -> {
                // This reads the attribute rather than the captured span. It relies on wrapFlow
                // having put the phase span back before the phase terminates. doFinally also runs
                // on dispose.
                final Span span = (Span) ctx.getInternalAttribute(ATTR_INTERNAL_PHASE_SPAN);
                if (span != null) {
                    ctx.getTracer().end(span);
                    ctx.removeInternalAttribute(ATTR_INTERNAL_PHASE_SPAN);
                }
            });
    }

    /**
     * Wraps a flow completable with a flow span parented to the current phase span.
     *
     * <p>When the {@link io.gravitee.gateway.opentelemetry.TracingContext} is not verbose this
     * method returns the upstream completable unchanged.
     */
    public Completable wrapFlow(final BaseExecutionContext ctx, final String flowId, final Completable upstream) {
        if (!config.isVerbose()) {
            return upstream;
        }
        final Tracer tracer = ctx.getTracer();
        // Deferred so the current phase span is read at subscription, not when wrapFlow is called.
        // With no phase span, the flow runs without a span.
        return Completable.defer(() -> {
            final Span phaseSpan = (Span) ctx.getInternalAttribute(ATTR_INTERNAL_PHASE_SPAN);
            if (phaseSpan == null) {
                return upstream;
            }
            final Span flowSpan = tracer.startSpanWithParentFrom(
                phaseSpan,
                InternalRequest.builder().name("flow (" + flowId + ")").attributes(Map.of(ATTR_FLOW, flowId)).build()
            );
            // The flow span temporarily takes the phase-span slot, so policies wrapped within this
            // flow become its children.
            ctx.setInternalAttribute(ATTR_INTERNAL_PHASE_SPAN, flowSpan);
            return upstream.doFinally(() -> {
                tracer.end(flowSpan);
                // Restoring the phase span is required so that the phase's doFinally ends the
                // phase span and not this flow span.
                ctx.setInternalAttribute(ATTR_INTERNAL_PHASE_SPAN, phaseSpan);
            });
        });
    }

    /**
     * Wraps a policy completable with a policy span parented to the current phase span.
     *
     * <p>The description is added as a span attribute when it is not blank.
     */
    public Completable wrapPolicy(
        final BaseExecutionContext ctx,
        final ExecutionPhase phase,
        final KafkaPolicy policy,
        final String description,
        final Completable policyExecution
    ) {
        // The parent is read when wrapPolicy is called, not on subscription. The wrapper applies
        // only if a phase or flow span is current at that moment.
        final Span phaseSpan = (Span) ctx.getInternalAttribute(ATTR_INTERNAL_PHASE_SPAN);
        if (phaseSpan == null) {
            return policyExecution;
        }
        final String policyId = policy.id();
        // Built once and shared by every subscription of the returned completable.
        final Map<String, String> attributes = new HashMap<>();
        attributes.put(ATTR_GRAVITEE_EXECUTION_PHASE, KafkaTracingHelper.kafkaPhaseLabel(phase));
        attributes.put(ATTR_GRAVITEE_POLICY, policyId);
        if (description != null && !description.isBlank()) {
            attributes.put(ATTR_GRAVITEE_POLICY_DESCRIPTION, description);
        }
        // Deferred so the span starts when the policy is subscribed. Its duration then covers only
        // the policy execution.
        return Completable.defer(() -> {
            final Span span = ctx
                .getTracer()
                .startSpanWithParentFrom(
                    phaseSpan,
                    InternalRequest.builder().name(policyId).attributes(attributes).build()
                );
            return policyExecution.doFinally(() -> ctx.getTracer().end(span));
        });
    }

    /**
     * Returns {@code true} if this API key should be traced according to the current config.
     */
    public boolean shouldTraceApiKey(final ApiKeys apiKey) {
        // Unlike shouldTrace, this ignores whether tracing is enabled.
        return config.shouldTraceApiKey(apiKey);
    }

    /**
     * Returns {@code true} if verbose tracing (phase/policy/flow spans) is enabled.
     */
    public boolean isVerbose() {
        return config.isVerbose();
    }
}
