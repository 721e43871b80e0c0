// Stand-in for the gateway host's v4 listener type.
package io.gravitee.definition.model.v4.listener;

public enum ListenerType {
    HTTP,
    SUBSCRIPTION,
    TCP,
    KAFKA,
}
