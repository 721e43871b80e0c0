/*
 * Exposes a "subscription" template variable to expression-language templates at API scope. It
 * takes the subscription id from an attribute of the Kafka connection context, looks it up in the
 * subscription service and wraps the result for templates.
 */
package com.mineza.reactor.nativekafka.context;

import io.gravitee.el.TemplateContext;
import io.gravitee.el.TemplateVariableProvider;
import io.gravitee.el.TemplateVariableScope;
import io.gravitee.el.annotations.TemplateVariable;
import io.gravitee.gateway.api.service.SubscriptionService;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.handlers.api.context.SubscriptionVariable;

@TemplateVariable(scopes = TemplateVariableScope.API)
public class SubscriptionTemplateVariableProvider implements TemplateVariableProvider {

    private final SubscriptionService subscriptionService;
    private final KafkaConnectionContext ctx;

    public SubscriptionTemplateVariableProvider(final SubscriptionService subscriptionService, final KafkaConnectionContext ctx) {
        this.subscriptionService = subscriptionService;
        this.ctx = ctx;
    }

    @Override
    public void provide(final TemplateContext templateContext) {
        // The id is read from the "gravitee.attribute.user-id" connection attribute; if it was
        // never set, no variable is added.
        String subscriptionId = (String) ctx.getAttribute("gravitee.attribute.user-id");
        if (subscriptionId != null) {
            // An unknown id yields an empty Optional, so templates then see no "subscription"
            // variable at all.
            subscriptionService
                    .getById(subscriptionId)
                    .ifPresent(subscription -> templateContext.setVariable("subscription", new SubscriptionVariable(subscription)));
        }
    }
}
