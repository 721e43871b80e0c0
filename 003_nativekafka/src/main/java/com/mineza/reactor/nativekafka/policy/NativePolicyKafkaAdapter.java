/*
 * Lets a NativePolicy be used where a KafkaPolicy is expected by forwarding id and
 * onEntrypointConnect to the wrapped policy; only these two methods are overridden.
 */
package com.mineza.reactor.nativekafka.policy;

import io.gravitee.gateway.reactive.api.context.EntrypointConnectContext;
import io.gravitee.gateway.reactive.api.policy.NativePolicy;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import lombok.RequiredArgsConstructor;

/**
 * Adapts a {@link NativePolicy} to {@link KafkaPolicy}.
 */
@RequiredArgsConstructor
class NativePolicyKafkaAdapter implements KafkaPolicy {

    private final NativePolicy delegate;

    @Override
    public String id() {
        return delegate.id();
    }

    @Override
    public Completable onEntrypointConnect(EntrypointConnectContext ctx) {
        // Returned as is, so the delegate's completion or error reaches the caller.
        return delegate.onEntrypointConnect(ctx);
    }
}
