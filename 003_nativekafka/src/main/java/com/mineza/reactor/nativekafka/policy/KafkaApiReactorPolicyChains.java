/*
 * Builds and runs the Kafka policy chains of a native API: API-level chains come from the API's
 * first enabled flow, and per-plan chains come from the matching plan's first enabled flow. The
 * constructor builds the API-level chains once. createPlanPolicyChain fills concurrent per-plan
 * caches keyed by the connection's plan attribute, and it must complete before initializePolicies
 * or the execute methods can find any plan chain. executeRequest runs REQUEST then MESSAGE_REQUEST
 * (PRODUCE only); executeResponse runs RESPONSE then MESSAGE_RESPONSE (FETCH only), and each phase
 * runs the plan chain before the API chain. The per-request tracing span started in executeRequest
 * is ended there on error, otherwise by executeResponse.
 */
package com.mineza.reactor.nativekafka.policy;

import com.mineza.reactor.nativekafka.context.DefaultKafkaMessageExecutionContext;
import com.mineza.reactor.nativekafka.context.DefaultKafkaMessageRequest;
import com.mineza.reactor.nativekafka.context.DefaultKafkaMessageResponse;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaEntrypointConnectContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.interruption.KafkaException;
import com.mineza.reactor.nativekafka.tracing.KafkaTracing;

import io.gravitee.definition.model.v4.flow.AbstractFlow;
import io.gravitee.definition.model.v4.nativeapi.NativeApi;
import io.gravitee.definition.model.v4.nativeapi.NativeFlow;
import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.base.NativeExecutionContext;
import io.gravitee.gateway.reactive.api.exception.InterruptConnectionException;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.rxjava3.core.net.NetSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import lombok.CustomLog;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.RequestHeader;

/**
 * Holds one API-level chain per phase, which may be null when the flow has no steps for it, plus
 * per-plan caches shared by every connection to the API, and runs them against connection, request
 * and response contexts.
 */
@CustomLog
public class KafkaApiReactorPolicyChains {

    private final NativeApi api;

    private final KafkaPolicyChainFactory policyChainFactory;

    private final KafkaTracing tracing;

    private final KafkaPolicyChain entrypointConnectPolicyChain;

    private final KafkaPolicyChain requestPolicyChain;
    private final KafkaPolicyChain responsePolicyChain;
    private final KafkaPolicyChain messageRequestPolicyChain;
    private final KafkaPolicyChain messageResponsePolicyChain;

    /**
     * Plan id to cached chain: Optional.empty means the plan's flow exists but has no steps for
     * this phase, while a missing key means createPlanPolicyChain found no enabled flow for that
     * plan or has not run yet; getPlanPolicyChain treats both as "no plan chain".
     */
    private final Map<String, Optional<KafkaPolicyChain>> requestPolicyChainByPlanId = new ConcurrentHashMap<>();
    private final Map<String, Optional<KafkaPolicyChain>> responsePolicyChainByPlanId = new ConcurrentHashMap<>();
    private final Map<String, Optional<KafkaPolicyChain>> messageRequestPolicyChainByPlanId = new ConcurrentHashMap<>();
    private final Map<String, Optional<KafkaPolicyChain>> messageResponsePolicyChainByPlanId = new ConcurrentHashMap<>();

    /**
     * Shared stateless chain with no policies, executed in the RESPONSE phase when no response
     * chain exists but on-response actions are registered on the context, so those still get a
     * RESPONSE-phase chain execution.
     */
    private static final KafkaPolicyChain EMPTY_RESPONSE_POLICY_CHAIN = new KafkaPolicyChain(
            "empty-response-policy-chain",
            List.of(),
            ExecutionPhase.RESPONSE);

    /**
     * Each API-level chain is created only when the flow is enabled and its matching section is
     * non-null and non-empty; REQUEST and RESPONSE both depend on the interact section, so they
     * are both built or both null.
     */
    public KafkaApiReactorPolicyChains(NativeApi api, KafkaPolicyChainFactory policyChainFactory, KafkaTracing tracing) {
        this.api = api;
        this.policyChainFactory = policyChainFactory;
        this.tracing = tracing;

        var flow = getApiFlow();

        // ENTRYPOINT_CONNECT exists only at API level; plan flows never produce a chain for this
        // phase.
        this.entrypointConnectPolicyChain = (flow != null && flow.getEntrypointConnect() != null && !flow.getEntrypointConnect().isEmpty())
                ? policyChainFactory.create(api.getId(), flow, ExecutionPhase.ENTRYPOINT_CONNECT)
                : null;

        this.requestPolicyChain = (flow != null && flow.getInteract() != null && !flow.getInteract().isEmpty())
                ? policyChainFactory.create(api.getId(), flow, ExecutionPhase.REQUEST)
                : null;

        this.responsePolicyChain = (flow != null && flow.getInteract() != null && !flow.getInteract().isEmpty())
                ? policyChainFactory.create(api.getId(), flow, ExecutionPhase.RESPONSE)
                : null;

        this.messageRequestPolicyChain = (flow != null && flow.getPublish() != null && !flow.getPublish().isEmpty())
                ? policyChainFactory.create(api.getId(), flow, ExecutionPhase.MESSAGE_REQUEST)
                : null;
        this.messageResponsePolicyChain = (flow != null && flow.getSubscribe() != null && !flow.getSubscribe().isEmpty())
                ? policyChainFactory.create(api.getId(), flow, ExecutionPhase.MESSAGE_RESPONSE)
                : null;
    }

    /**
     * Deferred inside fromRunnable, so the plan attribute is read at subscription time, after plan
     * selection has set it on the connection context.
     */
    public Completable createPlanPolicyChain(KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        return Completable.fromRunnable(() -> {
            var planId = (String) kafkaConnectionContextInternal.getAttribute("gravitee.attribute.plan");

            // With a null plan id, the id comparison in getPlanFlow matches no plan with a
            // non-null id, so this returns early and never passes null as a key to the
            // ConcurrentHashMap, which would reject it.
            var planFlowOptional = getPlanFlow(planId);

            if (planFlowOptional.isEmpty()) {
                return;
            }

            var flow = planFlowOptional.get();

            // computeIfAbsent builds each plan's chain at most once per key and reuses it for
            // later connections on the same plan; storing Optional.empty for an empty section
            // prevents a retry on every connection.
            requestPolicyChainByPlanId.computeIfAbsent(planId, id -> Optional
                    .ofNullable(flow.getInteract())
                    .filter(interact -> !interact.isEmpty())
                    .map(interact -> policyChainFactory.create(api.getId(), flow, ExecutionPhase.REQUEST)));

            responsePolicyChainByPlanId.computeIfAbsent(planId, id -> Optional
                    .ofNullable(flow.getInteract())
                    .filter(interact -> !interact.isEmpty())
                    .map(interact -> policyChainFactory.create(api.getId(), flow, ExecutionPhase.RESPONSE)));

            messageRequestPolicyChainByPlanId.computeIfAbsent(planId, id -> Optional
                    .ofNullable(flow.getPublish())
                    .filter(p -> !p.isEmpty())
                    .map(p -> policyChainFactory.create(api.getId(), flow, ExecutionPhase.MESSAGE_REQUEST)));

            messageResponsePolicyChainByPlanId.computeIfAbsent(planId, id -> Optional
                    .ofNullable(flow.getSubscribe())
                    .filter(s -> !s.isEmpty())
                    .map(s -> policyChainFactory.create(api.getId(), flow, ExecutionPhase.MESSAGE_RESPONSE)));
        });
    }

    /**
     * Deferred so the plan lookups run at subscription, after createPlanPolicyChain has populated
     * the caches for this connection's plan.
     */
    public Completable initializePolicies(KafkaConnectionContextInternal ctx) {
        return Completable.defer(() -> {
            // Candidates are listed plan-first per phase; null entries are dropped, so with no
            // chains at all concatArray gets an empty array and completes immediately.
            var initializations = Stream
                    .of(
                            getPlanPolicyChain(ctx, requestPolicyChainByPlanId).orElse(null),
                            getApiPolicyChain(requestPolicyChain).orElse(null),

                            getPlanPolicyChain(ctx, messageRequestPolicyChainByPlanId).orElse(null),
                            getApiPolicyChain(messageRequestPolicyChain).orElse(null),

                            getPlanPolicyChain(ctx, messageResponsePolicyChainByPlanId).orElse(null),
                            getApiPolicyChain(messageResponsePolicyChain).orElse(null)
                    )
                    .filter(Objects::nonNull)
                    .map(policyChain -> policyChain.initialize(ctx))
                    .toList();

            // concatArray runs the initializations one after another in list order, and the first
            // error stops the rest.
            return Completable.concatArray(initializations.toArray(new Completable[0]));
        });
    }

    /**
     * Executes the entrypoint connect phase for the given connection.
     * <p>
     * If a policy raises an {@link InterruptConnectionException}, it is propagated to signal that the
     * connection must be terminated. Any other error raised during the phase is logged and the phase completes.
     *
     * @param netSocket the inbound socket
     * @param kafkaConnectionContext the connection context
     * @return a Completable that completes when the entrypoint-connect phase finishes,
     *         or errors if connection interruption is signaled
     */
    public Completable executeEntrypointConnect(
        NetSocket netSocket,
        KafkaConnectionContextInternal kafkaConnectionContext
    ) {
        // No entrypoint-connect steps in the API flow means there is nothing to run and no context
        // to build.
        if (entrypointConnectPolicyChain == null) {
            return Completable.complete();
        }

        try {
            var entrypointConnectContext = new KafkaEntrypointConnectContextInternal(netSocket, kafkaConnectionContext);

            // Copies connection attributes into the phase context so policies see them; the
            // doFinally below copies them back, so attributes set by policies reach the connection
            // context even when the phase fails or is disposed.
            kafkaConnectionContext.getAttributes().forEach(entrypointConnectContext::setAttribute);

            Completable execution = entrypointConnectPolicyChain.execute(entrypointConnectContext);

            execution = tracing.wrapPhase(entrypointConnectContext, ExecutionPhase.ENTRYPOINT_CONNECT, execution);

            return execution
                    .doFinally(() -> entrypointConnectContext.getAttributes().forEach(kafkaConnectionContext::setAttribute))
                    .onErrorResumeNext(throwable -> {
                        if (throwable instanceof InterruptConnectionException interruptException) {
                            kafkaConnectionContext
                                    .withLogger(log)
                                    .debug("Connection interrupted during ENTRYPOINT_CONNECT phase: {}", interruptException.getMessage());
                            return Completable.error(interruptException);
                        }

                        kafkaConnectionContext
                                .withLogger(log)
                                .warn(
                                        "Non-interrupting error during ENTRYPOINT_CONNECT phase: {}",
                                        throwable.getMessage(),
                                        throwable
                                );

                        return Completable.complete();
                    });
        } catch (Exception e) {
            kafkaConnectionContext.withLogger(log).error("Unexpected error during ENTRYPOINT_CONNECT phase assembly", e);
            return Completable.error(e);
        }
    }

    /**
     * The span is started before the chains are built and is left open on success, so
     * executeResponse ends it with the response; every error ends it here instead.
     */
    public Single<KafkaExecutionContextInternal> executeRequest(KafkaExecutionContextInternal ctx) {
        try {
            RequestHeader requestHeader = ctx.request().headerDelegate();
            ApiKeys apiKey = requestHeader.apiKey();

            tracing.startPerRequestSpan(ctx, apiKey, requestHeader, ctx.request().delegate());

            Completable interactRequest = buildPhaseCompletable(ctx, ExecutionPhase.REQUEST, apiKey);
            Completable publish = buildPhaseCompletable(ctx, ExecutionPhase.MESSAGE_REQUEST, apiKey);

            // MESSAGE_REQUEST starts only after REQUEST completes, and the context itself is
            // emitted on success so the caller can continue with the same object.
            return Completable
                    .concatArray(interactRequest, publish)
                    .andThen(Single.just(ctx))
                    .doOnError(throwable -> tracing.endPerRequestSpan(ctx, throwable))
                    .onErrorResumeNext(throwable -> {
                        // Errors are normalised to KafkaException so callers handle a single type;
                        // an existing KafkaException passes through without a second wrap.
                        if (throwable instanceof KafkaException) {
                            return Single.error(throwable);
                        }
                        return Single.error(new KafkaException(ctx, throwable));
                    });
        } catch (Exception e) {
            tracing.endPerRequestSpan(ctx, e);
            return Single.error(new KafkaException(ctx, e));
        }
    }

    /**
     * Delegates to tracing so code outside this class can close the per-request span for a request
     * that will not reach executeResponse.
     */
    public void endPerRequestSpan(KafkaExecutionContextInternal ctx, Throwable throwable) {
        tracing.endPerRequestSpan(ctx, throwable);
    }

    /**
     * Mirrors executeRequest for the return path: RESPONSE then MESSAGE_RESPONSE, with the same
     * KafkaException wrapping and synchronous-failure handling.
     */
    public Single<KafkaExecutionContextInternal> executeResponse(KafkaExecutionContextInternal ctx) {
        try {
            ApiKeys apiKey = ctx.request().headerDelegate().apiKey();

            Completable interactResponse = buildPhaseCompletable(ctx, ExecutionPhase.RESPONSE, apiKey);
            Completable subscribe = buildPhaseCompletable(ctx, ExecutionPhase.MESSAGE_RESPONSE, apiKey);

            var responseExecution = new ArrayList<>(List.of(interactResponse, subscribe));

            // Only RESPONSE chains count here; for example, an API with subscribe steps but no
            // interact steps and registered on-response actions still gets the empty chain
            // appended after MESSAGE_RESPONSE.
            var hasResponsePolicyChain = getPlanPolicyChain(ctx, responsePolicyChainByPlanId).isPresent() ||
                    getApiPolicyChain(responsePolicyChain).isPresent();

            if (!hasResponsePolicyChain && ctx.getOnResponseActions() != null) {
                responseExecution.add(EMPTY_RESPONSE_POLICY_CHAIN.execute(ctx));
            }

            return Completable
                    .concatArray(responseExecution.toArray(new Completable[0]))
                    .andThen(Single.just(ctx))
                    .doOnError(throwable -> tracing.endPerRequestSpan(ctx, apiKey, null, throwable))
                    .doFinally(() -> {
                        if (!tracing.shouldTrace(apiKey)) {
                            return;
                        }
                        // Reading the response delegate can throw; that failure is only logged at
                        // debug level, and the span is still ended with a null response rather
                        // than left open.
                        AbstractResponse response = null;
                        try {
                            if (ctx.response() != null) {
                                response = ctx.response().delegate();
                            }
                        } catch (Exception e) {
                            ctx.withLogger(log).debug("Skipping response span enrichment for {}: {}", apiKey, e.getMessage());
                        }
                        tracing.endPerRequestSpan(ctx, apiKey, response, null);
                    })
                    .onErrorResumeNext(throwable -> {
                        if (throwable instanceof KafkaException) {
                            return Single.error(throwable);
                        }
                        return Single.error(new KafkaException(ctx, throwable));
                    });
        } catch (Exception e) {
            tracing.endPerRequestSpan(ctx, e);
            return Single.error(new KafkaException(ctx, e));
        }
    }

    /**
     * Returns a Completable that runs the plan chain and then the API chain for one phase, with
     * flow and phase spans added only for traced keys.
     */
    private Completable buildPhaseCompletable(KafkaExecutionContextInternal ctx, ExecutionPhase phase, ApiKeys apiKey) {
        // Message phases apply only to record-carrying APIs: for example, MESSAGE_REQUEST with a
        // FETCH key returns complete, and MESSAGE_RESPONSE with a PRODUCE key returns complete.
        if (phase == ExecutionPhase.MESSAGE_REQUEST && apiKey != ApiKeys.PRODUCE) {
            return Completable.complete();
        }
        if (phase == ExecutionPhase.MESSAGE_RESPONSE && apiKey != ApiKeys.FETCH) {
            return Completable.complete();
        }

        var planChain = getPlanPolicyChain(ctx, getPlanChainMap(phase)).orElse(null);
        var apiChain = getApiPolicyChain(getApiChain(phase)).orElse(null);

        if (planChain == null && apiChain == null) {
            return Completable.complete();
        }

        // One decision covers both the per-flow spans ("plan", "api") and the enclosing phase
        // span, so either all of them are added or none.
        boolean traceThisKey = tracing.shouldTraceApiKey(apiKey);

        List<Completable> flowWrappedChains = new ArrayList<>();
        if (planChain != null) {
            Completable planExec = createChainExecution(ctx, phase, planChain);
            flowWrappedChains.add(traceThisKey ? tracing.wrapFlow(ctx, "plan", planExec) : planExec);
        }

        if (apiChain != null) {
            Completable apiExec = createChainExecution(ctx, phase, apiChain);
            flowWrappedChains.add(traceThisKey ? tracing.wrapFlow(ctx, "api", apiExec) : apiExec);
        }

        if (flowWrappedChains.isEmpty()) {
            return Completable.complete();
        }

        // Sequential concatenation keeps the plan-before-API order and stops at the first failing
        // chain, so the API chain does not run after a plan chain error.
        Completable chainExecution = Completable.concatArray(flowWrappedChains.toArray(new Completable[0]));
        return traceThisKey ? tracing.wrapPhase(ctx, phase, chainExecution) : chainExecution;
    }

    /**
     * Phases without per-plan chains, such as ENTRYPOINT_CONNECT, map to an empty immutable map,
     * so the plan lookup yields nothing.
     */
    private Map<String, Optional<KafkaPolicyChain>> getPlanChainMap(ExecutionPhase phase) {
        return switch (phase) {
            case REQUEST -> requestPolicyChainByPlanId;
            case RESPONSE -> responsePolicyChainByPlanId;
            case MESSAGE_REQUEST -> messageRequestPolicyChainByPlanId;
            case MESSAGE_RESPONSE -> messageResponsePolicyChainByPlanId;
            default -> Map.of();
        };
    }

    /**
     * Returns null for phases other than the four request/response phases, which getApiPolicyChain
     * turns into Optional.empty.
     */
    private KafkaPolicyChain getApiChain(ExecutionPhase phase) {
        return switch (phase) {
            case REQUEST -> requestPolicyChain;
            case RESPONSE -> responsePolicyChain;
            case MESSAGE_REQUEST -> messageRequestPolicyChain;
            case MESSAGE_RESPONSE -> messageResponsePolicyChain;
            default -> null;
        };
    }

    /**
     * Message phases run against a message context wrapping the current request or response;
     * MESSAGE_RESPONSE also passes the connection's topic identity registry. REQUEST and RESPONSE
     * run on ctx directly.
     */
    private Completable createChainExecution(KafkaExecutionContextInternal ctx, ExecutionPhase phase, KafkaPolicyChain chain) {
        if (phase == ExecutionPhase.MESSAGE_REQUEST) {
            return chain.execute(
                    new DefaultKafkaMessageExecutionContext(new DefaultKafkaMessageRequest(ctx.request()), ctx)
            );
        }
        if (phase == ExecutionPhase.MESSAGE_RESPONSE) {
            return chain.execute(
                    new DefaultKafkaMessageExecutionContext(
                            new DefaultKafkaMessageResponse(ctx.response(), ctx.connectionContext().topicIdentityRegistry()),
                            ctx
                    )
            );
        }
        return chain.execute(ctx);
    }

    /**
     * Returns empty when the context has no plan attribute or the plan has no cache entry;
     * otherwise it returns the cached Optional as is, which may itself be empty.
     */
    private Optional<KafkaPolicyChain> getPlanPolicyChain(
            NativeExecutionContext ctx,
            Map<String, Optional<KafkaPolicyChain>> policyChainByPlanId
    ) {
        var planId = (String) ctx.getAttribute("gravitee.attribute.plan");
        if (planId == null) {
            return Optional.empty();
        }

        var kafkaPolicyChain = policyChainByPlanId.get(planId);
        if (kafkaPolicyChain == null) {
            return Optional.empty();
        }

        return kafkaPolicyChain;
    }

    private Optional<KafkaPolicyChain> getApiPolicyChain(KafkaPolicyChain kafkaPolicyChain) {
        return Optional.ofNullable(kafkaPolicyChain);
    }

    /**
     * Only the first API flow is used; if it is disabled the API gets no chains, even when later
     * flows are enabled.
     */
    private NativeFlow getApiFlow() {
        if (api.getFlows() == null || api.getFlows().isEmpty()) {
            return null;
        }
        var flow = api.getFlows().getFirst();
        return flow.isEnabled() ? flow : null;
    }

    /**
     * Picks the first plan whose id matches and that has flows, then uses only its first flow and
     * keeps it only if it is enabled; any other case yields empty.
     */
    private Optional<NativeFlow> getPlanFlow(String planId) {
        var plans = api.getPlans();

        return plans.stream()
                .filter(plan -> plan.getId().equals(planId))
                .filter(plan -> plan.getFlows() != null && !plan.getFlows().isEmpty())
                .map(plan -> plan.getFlows().getFirst())
                .filter(AbstractFlow::isEnabled)
                .findFirst();
    }
}
