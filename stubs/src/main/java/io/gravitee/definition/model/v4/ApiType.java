// Stand-in for the gateway host's v4 API type.
package io.gravitee.definition.model.v4;

public enum ApiType {
    PROXY,
    MESSAGE,
    NATIVE,
    LLM_PROXY,
    MCP_PROXY,
    ;

    public String getLabel() {
        return name().toLowerCase();
    }
}
