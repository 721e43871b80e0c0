// Stand-in for the gateway host's normalized LLM request.
package io.gravitee.gateway.reactive.api.context.llm;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;

public interface LlmRequest extends HttpPlainRequest {}
