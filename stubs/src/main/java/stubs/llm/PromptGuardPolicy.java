// Stand-in for an LLM policy plug-in: refuses a prompt holding a blocked word, and marks the responses it let through.
package stubs.llm;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.llm.LlmExecutionContext;
import io.gravitee.gateway.reactive.api.policy.llm.LlmPolicy;
import io.gravitee.policy.api.PolicyConfiguration;
import io.reactivex.rxjava3.core.Completable;
import java.util.List;

public class PromptGuardPolicy implements LlmPolicy {

    /** Configuration: {"blockedWords": [...]}. */
    public record Configuration(List<String> blockedWords) implements PolicyConfiguration {}

    private final Configuration configuration;

    public PromptGuardPolicy(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String id() {
        return "llm-prompt-guard";
    }

    @Override
    public Completable onRequest(LlmExecutionContext ctx) {
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMapCompletable(body ->
                configuration.blockedWords().stream().anyMatch(body.toString()::contains)
                    ? ctx.interruptWith(
                        new ExecutionFailure(400)
                            .key("LLM_PROMPT_BLOCKED")
                            .message("{\"error\": {\"message\": \"The prompt holds a blocked word.\", \"code\": \"prompt_blocked\"}}")
                            .contentType("application/json")
                    )
                    : Completable.complete()
            );
    }

    @Override
    public Completable onResponse(LlmExecutionContext ctx) {
        return Completable.fromRunnable(() -> ctx.response().headers().set("X-Llm-Prompt-Guard", "passed"));
    }
}
