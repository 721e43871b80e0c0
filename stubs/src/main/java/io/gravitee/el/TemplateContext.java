// Stand-in for the gateway host's EL template context: the variables an expression can read.
package io.gravitee.el;

import java.util.HashMap;
import java.util.Map;

public class TemplateContext {

    private final Map<String, Object> variables = new HashMap<>();

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object lookupVariable(String name) {
        return variables.get(name);
    }

    Map<String, Object> variables() {
        return variables;
    }
}
