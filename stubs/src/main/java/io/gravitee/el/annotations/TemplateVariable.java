// Stand-in for the gateway host's annotation that gives a template variable provider its scopes.
package io.gravitee.el.annotations;

import io.gravitee.el.TemplateVariableScope;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TemplateVariable {
    TemplateVariableScope[] scopes();
}
