// Stand-in for the gateway host's LLM execution context: the HTTP context with the normalized LLM request and response.
package io.gravitee.gateway.reactive.api.context.llm;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

public interface LlmExecutionContext extends HttpPlainExecutionContext {
    @Override
    LlmRequest request();

    @Override
    LlmResponse response();
}
