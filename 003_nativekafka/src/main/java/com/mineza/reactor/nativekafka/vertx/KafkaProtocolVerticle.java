/*
 * Runs the Kafka server as a Vert.x verticle, binding its lifecycle to the server manager's start
 * and stop.
 */
package com.mineza.reactor.nativekafka.vertx;

import com.mineza.reactor.nativekafka.server.KafkaServerManager;

import io.reactivex.rxjava3.core.Completable;
import io.vertx.rxjava3.core.AbstractVerticle;

public class KafkaProtocolVerticle extends AbstractVerticle {

  private final KafkaServerManager kafkaServerManager;

  public KafkaProtocolVerticle(KafkaServerManager kafkaServerManager) {
    this.kafkaServerManager = kafkaServerManager;
  }

  @Override
  public Completable rxStart() {
    // Deployment completes only when the manager's start Completable completes.
    return kafkaServerManager.start();
  }

  @Override
  public Completable rxStop() {
    return kafkaServerManager.stop();
  }

}
