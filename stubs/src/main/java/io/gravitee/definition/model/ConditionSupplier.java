// Stand-in for the gateway host's supplier of an EL condition.
package io.gravitee.definition.model;

public interface ConditionSupplier {
    String getCondition();
}
