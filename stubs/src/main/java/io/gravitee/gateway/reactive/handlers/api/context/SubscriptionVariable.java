// Stand-in for the gateway host's EL view of a subscription.
package io.gravitee.gateway.reactive.handlers.api.context;

import io.gravitee.gateway.api.service.Subscription;

public class SubscriptionVariable {

    private final Subscription subscription;

    public SubscriptionVariable(Subscription subscription) {
        this.subscription = subscription;
    }

    public String getId() {
        return subscription.getId();
    }

    public String getClientId() {
        return subscription.getClientId();
    }
}
