// Stand-in for the gateway host's result of a health probe.
package io.gravitee.node.api.healthcheck;

public record Result(boolean isHealthy, String message) {
    public static Result healthy(String format, Object... args) {
        return new Result(true, String.format(format, args));
    }

    public static Result unhealthy(String format, Object... args) {
        return new Result(false, String.format(format, args));
    }
}
