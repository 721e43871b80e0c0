/*
 * Decides per message whether a condition-bearing element applies, using expression language
 * evaluated against that message. A null or empty condition always lets the element through.
 * Otherwise the condition is evaluated as a Boolean: true emits the element, false completes
 * empty. Evaluation errors are logged against the connection; an ExpressionEvaluationException
 * then also completes empty, while any other error is passed downstream.
 */
package com.mineza.reactor.nativekafka.core.condition;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.utils.ApiLog;

import io.gravitee.definition.model.MessageConditionSupplier;
import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.Message;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.core.condition.MessageConditionFilter;
import io.reactivex.rxjava3.core.Maybe;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KafkaExpressionLanguageMessageConditionFilter<T extends MessageConditionSupplier> implements MessageConditionFilter<KafkaMessageExecutionContext, T> {

    @Override
    public Maybe<T> filter(KafkaMessageExecutionContext ctx, T elt, Message message) {
        String condition = elt.getMessageCondition();
        if (condition == null || condition.isEmpty()) {
            return Maybe.just(elt);
        } else {
            // The message must be a KafkaMessage, since it is cast to build the per-message
            // template engine.
            return ctx
                    .getTemplateEngine((KafkaMessage) message)
                    .eval(condition, Boolean.class)
                    .filter(result -> result)
                    .map(result -> elt)
                    .doOnError(throwable -> ApiLog.warn((KafkaConnectionContextInternal)ctx.executionContext().connectionContext(), log, "Error parsing message condition {}", condition, throwable))
                    .onErrorComplete(ExpressionEvaluationException.class::isInstance);
        }
    }
}
