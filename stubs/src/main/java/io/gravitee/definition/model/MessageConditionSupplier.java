// Stand-in for the gateway host's supplier of a message condition (an EL expression).
package io.gravitee.definition.model;

public interface MessageConditionSupplier {
    String getMessageCondition();
}
