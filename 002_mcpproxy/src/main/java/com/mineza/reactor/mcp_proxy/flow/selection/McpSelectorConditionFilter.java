/*
 * Decides whether a flow applies to a request through the flow's MCP selector. A flow without such
 * a selector, or whose selector lists no methods, is emitted at once without reading the body.
 * Otherwise the body is read as text and parsed as an MCP client request. The flow is then emitted
 * only when the parsed method is one of the listed methods, and the Maybe is empty when it is not.
 */
package com.mineza.reactor.mcp_proxy.flow.selection;

import com.mineza.common.mcp.model.ParseMcpRequest;
import com.mineza.common.mcp.utils.GraviteeCommonMcpUtils;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.selector.McpSelector;
import io.gravitee.definition.model.v4.flow.selector.SelectorType;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.core.condition.ConditionFilter;
import io.reactivex.rxjava3.core.Maybe;

/**
 * Manage the MCP Selector by evaluating request body
 */
public class McpSelectorConditionFilter implements ConditionFilter<HttpPlainExecutionContext, Flow> {

    @Override
    public Maybe<Flow> filter(HttpPlainExecutionContext ctx, Flow flow) {
        var selectorOptional = flow.selectorByType(SelectorType.MCP);
        if (selectorOptional.isEmpty()) {
            return Maybe.just(flow);
        }

        McpSelector mcpSelector = (McpSelector) selectorOptional.get();
        if (mcpSelector.getMethods() == null || mcpSelector.getMethods().isEmpty()) {
            return Maybe.just(flow);
        }

        // Reached only when methods are listed, so flows that list no methods never cause the body
        // to be buffered.
        return ctx
            .request()
            .bodyOrEmpty()
            .toMaybe()
            .map(buffer -> buffer.toString())
            .map(body -> GraviteeCommonMcpUtils.parseMcpClientRequest(body))
            .filter(parseMcpRequest -> this.isMethodsMatches(parseMcpRequest, mcpSelector))
            .map(parseMcpRequest -> flow);
    }

    private boolean isMethodsMatches(ParseMcpRequest parseMcpRequest, McpSelector mcpSelector) {
        if (mcpSelector.getMethods() == null || mcpSelector.getMethods().isEmpty()) {
            return true;
        }

        // A request's method wins over a notification's, and with neither the flow is rejected;
        // for example, listed methods [tools/call] against a request of tools/list gives false.
        String method = null;
        if (parseMcpRequest.request() != null) {
            method = parseMcpRequest.request().method();
        } else if (parseMcpRequest.notification() != null) {
            method = parseMcpRequest.notification().method();
        }

        if (method == null) {
            return false;
        }

        return mcpSelector.getMethods().contains(method);
    }
}
