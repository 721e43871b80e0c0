/*
 * Runs a list of Kafka policies in order for one execution phase, casting the shared context to
 * the type that phase's policy hook expects. initialize hands each policy the connection context.
 * execute concatenates one Completable per policy, each optionally wrapped by tracing, so a policy
 * starts only after the previous one completes and an error stops the rest. After the last policy,
 * the message phases complete their messages and the response phase runs the queued response
 * actions.
 */
package com.mineza.reactor.nativekafka.policy;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaMessageExecutionContextInternal;
import com.mineza.reactor.nativekafka.tracing.KafkaTracing;

import io.gravitee.gateway.reactive.api.ExecutionPhase;
import io.gravitee.gateway.reactive.api.context.EntrypointConnectContext;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

/**
 * The policies of one flow for one phase, run one after the other. A message phase ends by writing the messages
 * back into the request or response; the response phase ends with the response actions registered on the request.
 */
public class KafkaPolicyChain {

    private final String id;
    private final List<KafkaPolicy> policies;
    private final ExecutionPhase phase;
    private final KafkaTracing tracing;

    public KafkaPolicyChain(String id, List<KafkaPolicy> policies, ExecutionPhase phase) {
        // Without tracing, traced() returns each policy's execution unwrapped.
        this(id, policies, phase, null);
    }

    public KafkaPolicyChain(String id, List<KafkaPolicy> policies, ExecutionPhase phase, KafkaTracing tracing) {
        this.id = id;
        this.policies = policies;
        this.phase = phase;
        this.tracing = tracing;
    }

    public String id() {
        return id;
    }

    public Completable initialize(KafkaConnectionContextInternal ctx) {
        // concatMapCompletable subscribes to a policy's initialization only after the previous one
        // completes, so an error skips the remaining policies.
        return Flowable.fromIterable(policies).concatMapCompletable(policy -> policy.onInitialize(ctx));
    }

    public Completable execute(BaseExecutionContext ctx) {
        // The context must match the phase: run() and the trailing steps cast it, so a context of
        // the wrong type makes the returned Completable fail with a ClassCastException when that
        // step runs.
        Completable chain = Flowable.fromIterable(policies).concatMapCompletable(policy -> traced(ctx, policy, run(policy, ctx)));
        return switch (phase) {
            // Deferred so that completeMessages is called only after every policy of the chain has
            // completed, not while execute builds the chain.
            case MESSAGE_REQUEST -> chain.andThen(Completable.defer(() -> ((KafkaMessageExecutionContextInternal) ctx).request().completeMessages()));
            case MESSAGE_RESPONSE -> chain.andThen(Completable.defer(() -> ((KafkaMessageExecutionContextInternal) ctx).response().completeMessages()));
            // The action list is read after the chain finishes, so actions that response policies
            // register are included; a null list counts as no actions.
            case RESPONSE -> chain.andThen(Completable.defer(() -> {
                List<Completable> actions = ((KafkaExecutionContextInternal) ctx).getOnResponseActions();
                return actions == null ? Completable.complete() : Completable.concat(actions);
            }));
            // ENTRYPOINT_CONNECT and REQUEST end with the last policy, with nothing added.
            default -> chain;
        };
    }

    private Completable run(KafkaPolicy policy, BaseExecutionContext ctx) {
        // Deferred so that the hook is invoked only on subscription, which concatMapCompletable
        // does after the preceding policy completes.
        return Completable.defer(() -> switch (phase) {
            case ENTRYPOINT_CONNECT -> policy.onEntrypointConnect((EntrypointConnectContext) ctx);
            case REQUEST -> policy.onRequest((KafkaExecutionContext) ctx);
            case RESPONSE -> policy.onResponse((KafkaExecutionContext) ctx);
            case MESSAGE_REQUEST -> policy.onMessageRequest((KafkaMessageExecutionContext) ctx);
            case MESSAGE_RESPONSE -> policy.onMessageResponse((KafkaMessageExecutionContext) ctx);
        });
    }

    private Completable traced(BaseExecutionContext ctx, KafkaPolicy policy, Completable execution) {
        return tracing == null ? execution : tracing.wrapPolicy(ctx, phase, policy, null, execution);
    }
}
