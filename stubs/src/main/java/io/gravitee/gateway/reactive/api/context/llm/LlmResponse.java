// Stand-in for the gateway host's normalized LLM response.
package io.gravitee.gateway.reactive.api.context.llm;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainResponse;

public interface LlmResponse extends HttpPlainResponse {}
