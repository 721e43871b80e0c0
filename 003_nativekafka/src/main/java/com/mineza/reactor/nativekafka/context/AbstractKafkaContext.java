/*
 * Keeps two name-to-value maps, attributes and internal attributes, behind the execution-context
 * interface, and both follow the same rules. Writes go only to this context's own maps, and a null
 * value deletes the name. Reads try the own map first and then fall back to the parent, so a child
 * sees its parent's values until it sets its own. The merged views copy the parent's entries and
 * then the own ones over them into a read-only snapshot. Warnings go straight to the node logger.
 */
package com.mineza.reactor.nativekafka.context;

import io.gravitee.gateway.reactive.api.ExecutionWarn;
import io.gravitee.gateway.reactive.api.context.base.BaseExecutionContext;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Attributes and internal attributes of a context. A context with a parent reads the parent's values it does not
 * hold itself, and writes only its own.
 */
abstract class AbstractKafkaContext implements BaseExecutionContext {

    private static final Logger log = NodeLoggerFactory.getLogger(AbstractKafkaContext.class);

    private final BaseExecutionContext parent;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Map<String, Object> internalAttributes = new ConcurrentHashMap<>();

    protected AbstractKafkaContext(BaseExecutionContext parent) {
        this.parent = parent;
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Same storage as putAttribute: both drop the name when the value is null.
        put(attributes, name, value);
    }

    @Override
    public void putAttribute(String name, Object value) {
        put(attributes, name, value);
    }

    @Override
    public void removeAttribute(String name) {
        // Removes only the own entry, so a parent value with the same name shows through again
        // afterwards.
        attributes.remove(name);
    }

    @Override
    public <T> T getAttribute(String name) {
        Object value = attributes.get(name);
        // The own map never holds null, because put removes instead, so null here means "not set
        // here" and the parent is asked. E.g. parent a=1 with own map empty gives 1, and own a=2
        // gives 2.
        return (T) (value == null && parent != null ? parent.getAttribute(name) : value);
    }

    @Override
    public <T> List<T> getAttributeAsList(String name) {
        Object value = getAttribute(name);
        if (value == null) {
            return null;
        }
        // A List value is returned as is, not copied; any other value is wrapped in a new mutable
        // one-element list.
        return value instanceof List<?> list ? (List<T>) list : (List<T>) new ArrayList<>(List.of(value));
    }

    @Override
    public Set<String> getAttributeNames() {
        // This is the key set of a snapshot, so later writes do not show in it.
        return getAttributes().keySet();
    }

    @Override
    public <T> Map<String, T> getAttributes() {
        return (Map<String, T>) merged(parent == null ? null : parent.getAttributes(), attributes);
    }

    @Override
    public void setInternalAttribute(String name, Object value) {
        put(internalAttributes, name, value);
    }

    @Override
    public void putInternalAttribute(String name, Object value) {
        put(internalAttributes, name, value);
    }

    @Override
    public void removeInternalAttribute(String name) {
        internalAttributes.remove(name);
    }

    @Override
    public <T> T getInternalAttribute(String name) {
        Object value = internalAttributes.get(name);
        return (T) (value == null && parent != null ? parent.getInternalAttribute(name) : value);
    }

    @Override
    public <T> Map<String, T> getInternalAttributes() {
        return (Map<String, T>) merged(parent == null ? null : parent.getInternalAttributes(), internalAttributes);
    }

    @Override
    public void warnWith(ExecutionWarn executionWarn) {
        // SLF4J prints a trailing Throwable beyond the two placeholders as the exception, with its
        // stack trace.
        log.warn("{}: {}", executionWarn.key(), executionWarn.message(), executionWarn.cause());
    }

    @Override
    public Logger withLogger(Logger logger) {
        return logger;
    }

    /** A null value removes the attribute. */
    private static void put(Map<String, Object> map, String name, Object value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }

    private static Map<String, Object> merged(Map<String, ?> inherited, Map<String, Object> own) {
        // Insertion-ordered, with inherited names first and then own names. An own value replaces
        // a parent value under the same key but keeps the parent's position.
        Map<String, Object> all = new LinkedHashMap<>();
        if (inherited != null) {
            all.putAll(inherited);
        }
        all.putAll(own);
        return Collections.unmodifiableMap(all);
    }
}
