// Stand-in for the gateway host's subscription service.
package io.gravitee.gateway.api.service;

import java.util.Optional;

public interface SubscriptionService {
    Optional<Subscription> getById(String subscriptionId);
}
