// Stand-in for the gateway host's base execution context: components, attributes, internal attributes, EL, tracing, addresses.
package io.gravitee.gateway.reactive.api.context.base;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.TlsSession;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;

public interface BaseExecutionContext {
    <T> T getComponent(Class<T> componentClass);

    void setAttribute(String name, Object value);

    void putAttribute(String name, Object value);

    void removeAttribute(String name);

    <T> T getAttribute(String name);

    <T> List<T> getAttributeAsList(String name);

    Set<String> getAttributeNames();

    <T> Map<String, T> getAttributes();

    void setInternalAttribute(String name, Object value);

    void putInternalAttribute(String name, Object value);

    void removeInternalAttribute(String name);

    <T> T getInternalAttribute(String name);

    <T> Map<String, T> getInternalAttributes();

    TemplateEngine getTemplateEngine();

    Tracer getTracer();

    long timestamp();

    String remoteAddress();

    String localAddress();

    TlsSession tlsSession();

    void warnWith(ExecutionWarn executionWarn);

    Logger withLogger(Logger logger);
}
