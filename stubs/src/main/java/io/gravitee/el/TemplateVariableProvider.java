// Stand-in for the gateway host's EL template variable provider.
package io.gravitee.el;

public interface TemplateVariableProvider {
    default void provide(TemplateContext templateContext) {}
}
