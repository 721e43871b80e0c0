/*
 * Applies Kafka flow control to a Netty channel by switching its auto-read off and scheduling it
 * back on after the requested duration.
 */
package com.mineza.reactor.nativekafka.server;

import io.gravitee.gateway.reactive.api.context.kafka.NetworkController;
import io.netty.channel.Channel;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class KafkaServerNetworkController implements NetworkController {

    private final Channel channel;
    private final AtomicReference<Disposable> disposableRef = new AtomicReference<>();

    public KafkaServerNetworkController(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void pause(Duration duration) {
        log.debug("Flow control - paused for {}", duration);
        channel.config().setAutoRead(false);

        // Only the timer from the latest pause stays live: pause(5s) followed by pause(1s) two
        // seconds later cancels the first timer, so reading resumes at 3s, not 5s.
        Disposable previous = disposableRef.getAndSet(
            Completable
                .fromRunnable(this::resume)
                .onErrorComplete()
                .delaySubscription(duration.toMillis(), TimeUnit.MILLISECONDS)
                .subscribe()
        );
        if (previous != null && !previous.isDisposed()) {
            previous.dispose();
        }
    }

    @Override
    public void resume() {
        // A direct call does not cancel a pending timer, which still fires later and sets
        // auto-read on again.
        channel.config().setAutoRead(true);
    }
}
