/*
 * Deploys the Kafka protocol verticle when the configuration enables it, and undeploys it on stop.
 * doStart and doStop share the deployment ID and a stopped flag under the instance lock. A stop
 * that arrives before the asynchronous deployment finishes therefore makes the success callback
 * undeploy the new deployment instead of keeping its ID.
 */
package com.mineza.reactor.nativekafka.server;

import com.mineza.reactor.nativekafka.vertx.KafkaProtocolVerticle;

import io.gravitee.common.service.AbstractService;
import io.gravitee.node.api.configuration.Configuration;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.VertxOptions;
import io.vertx.rxjava3.core.Vertx;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KafkaVerticleService extends AbstractService<KafkaVerticleService> {

    private final Vertx vertx;
    private final KafkaServerManager kafkaServerManager;
    private final Configuration configuration;
    private final Integer kafkaInstances;

    private String deploymentId;
    private boolean stopped;

    public KafkaVerticleService(Vertx vertx, KafkaServerManager kafkaServerManager, Configuration configuration) {
        this.vertx = vertx;
        this.kafkaServerManager = kafkaServerManager;
        this.configuration = configuration;
        // Zero, the default, or any value below one falls back to the event-loop pool size in
        // prepareVerticleOptions.
        this.kafkaInstances = configuration.getProperty("kafka.instances", Integer.class, 0);
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        synchronized (this) {
            // Reset so that a restart after a stop keeps its new deployment.
            stopped = false;
        }
        if (configuration.getProperty("kafka.enabled", Boolean.class, false)) {
            log.info("Kafka Protocol support is enabled");

            DeploymentOptions options = prepareVerticleOptions();

            vertx
                .deployVerticle(() -> new KafkaProtocolVerticle(kafkaServerManager), options)
                .doOnSuccess(id -> {
                    synchronized (this) {
                        // doStop ran while deployment was in flight, so this deployment is undone
                        // at once, ignoring undeploy errors.
                        if (stopped) {
                            vertx.undeploy(id).onErrorComplete().subscribe();
                            return;
                        }
                        deploymentId = id;
                    }
                    log.info("Kafka Reactor started");
                })
                .doOnError(throwable -> log.error("Unable to start Kafka Server", throwable))
                .subscribe();
        } else {
            log.info("Kafka Protocol support is disabled");
        }
    }

    private DeploymentOptions prepareVerticleOptions() {
        // For example, kafka.instances 0 or -1 deploys VertxOptions.DEFAULT_EVENT_LOOP_POOL_SIZE
        // instances, while 4 deploys four.
        return new DeploymentOptions().setInstances((kafkaInstances) < 1 ? VertxOptions.DEFAULT_EVENT_LOOP_POOL_SIZE : kafkaInstances);
    }

    @Override
    protected void doStop() throws Exception {
        // A stop that comes before deployment succeeded finds no ID; the deployment is undeployed once it completes.
        synchronized (this) {
            stopped = true;
            if (deploymentId != null) {
                log.info("Stopping Kafka Reactor...");
                vertx.undeploy(deploymentId).onErrorComplete().subscribe();
                // Cleared so that a second stop does not undeploy the same ID again.
                deploymentId = null;
            }
        }
    }
}
