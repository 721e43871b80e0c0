// Stand-in for the gateway host's event: its type and what it is about.
package io.gravitee.common.event;

public record Event<T extends Enum<T>, S>(T type, S content) {}
