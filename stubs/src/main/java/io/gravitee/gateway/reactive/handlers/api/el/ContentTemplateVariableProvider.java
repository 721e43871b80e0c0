// Stand-in for the gateway host's template variable provider of the request content.
package io.gravitee.gateway.reactive.handlers.api.el;

import io.gravitee.el.TemplateVariableProvider;

public class ContentTemplateVariableProvider implements TemplateVariableProvider {}
