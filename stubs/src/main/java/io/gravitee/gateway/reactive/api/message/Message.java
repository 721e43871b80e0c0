// Stand-in for the gateway host's message.
package io.gravitee.gateway.reactive.api.message;

import io.gravitee.gateway.api.buffer.Buffer;
import java.util.Map;

public interface Message {
    boolean error();

    Map<String, Object> metadata();

    Buffer content();

    Message content(Buffer content);
}
