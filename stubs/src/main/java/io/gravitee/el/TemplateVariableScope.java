// Stand-in for the gateway host's scopes of a template variable provider.
package io.gravitee.el;

public enum TemplateVariableScope {
    API,
    HEALTH_CHECK,
}
