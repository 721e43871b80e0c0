// Stand-in for an HTTP policy plug-in: sets response headers, each value an EL expression over the request and the context.
package stubs.mcp;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.policy.api.PolicyConfiguration;
import io.reactivex.rxjava3.core.Completable;
import java.util.Map;

public class ResponseHeadersPolicy implements HttpPolicy {

    /** Configuration: {"headers": {name: value or {expression}}}. */
    public record Configuration(Map<String, String> headers) implements PolicyConfiguration {}

    private final Configuration configuration;

    public ResponseHeadersPolicy(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return "response-headers";
    }

    @Override
    public Completable onResponse(HttpPlainExecutionContext ctx) {
        return Completable.fromRunnable(() -> {
            TemplateEngine templateEngine = ctx.getTemplateEngine();
            configuration
                .headers()
                .forEach((name, value) ->
                    ctx.response().headers().set(name, value.startsWith("{") ? String.valueOf(templateEngine.getValue(value, Object.class)) : value)
                );
        });
    }
}
