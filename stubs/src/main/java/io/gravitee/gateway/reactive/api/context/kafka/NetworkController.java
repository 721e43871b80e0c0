// Stand-in for the gateway host's flow control of a Kafka connection.
package io.gravitee.gateway.reactive.api.context.kafka;

import java.time.Duration;

public interface NetworkController {
    void pause(Duration duration);

    void resume();
}
