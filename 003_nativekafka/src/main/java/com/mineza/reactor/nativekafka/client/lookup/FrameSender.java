package com.mineza.reactor.nativekafka.client.lookup;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.reactivex.rxjava3.core.Single;

import java.time.Duration;
import java.util.function.Supplier;

/** Sends a lookup's request frames to a backend and hands back the response frame. */
interface FrameSender {
    /**
     * The request is a supplier so each attempt, retries included, builds its own frame.
     */
    Single<KafkaFrame> send(Supplier<KafkaFrame> request, Duration timeout);

    void close();
}
