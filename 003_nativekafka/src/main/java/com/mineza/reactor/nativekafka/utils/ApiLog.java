/*
 * Logs through SLF4J with the API id placed in the MDC under "api" for the duration of each call,
 * so appenders can tag lines per API. Each level has two overloads. The string overload checks the
 * level and sets and clears the MDC key. The connection-context overload reads the API id from the
 * context attribute "gravitee.attribute.api" and prefixes the message with the connection id
 * before delegating. Two Rx transformers attach trace logging to a Completable or Single step's
 * subscribe, success and error events.
 */
package com.mineza.reactor.nativekafka.utils;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;

import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.SingleTransformer;

import org.slf4j.Logger;
import org.slf4j.MDC;

/*
 * Utility class to log in a proper way at the api level.
 */
public class ApiLog {

  public static void trace(String api, Logger logger, String message, Object... args) {
    // Returns before touching the MDC when the level is off, so disabled levels cost only this
    // check.
    if (!logger.isTraceEnabled()) {
      return;
    }

    MDC.put("api", api);
    logger.trace(message, args);
    // The key is removed after logging so later log lines on this thread are not tagged with this
    // API.
    MDC.remove("api");
  }

  public static void trace(KafkaConnectionContextInternal ctx, Logger logger, String message, Object... args) {
    String apiId = ctx.getAttribute("gravitee.attribute.api");
    // The connection id is placed first so it fills the leading "{}" of the prefix. For example,
    // message "{} started" with args [step] becomes "[connectionId:{}] {} started" with args [id,
    // step].
    args = prepend(ctx.id(), args);
    trace(apiId, logger, "[connectionId:{}] "+message, args);
  }

  public static void debug(String api, Logger logger, String message, Object... args) {
    if (!logger.isDebugEnabled()) {
      return;
    }

    MDC.put("api", api);
    logger.debug(message, args);
    MDC.remove("api");
  }

  public static void debug(KafkaConnectionContextInternal ctx, Logger logger, String message, Object... args) {
    String apiId = ctx.getAttribute("gravitee.attribute.api");
    args = prepend(ctx.id(), args);
    debug(apiId, logger, "[connectionId:{}] "+message, args);
  }

  public static void warn(String api, Logger logger, String message, Object... args) {
    if (!logger.isWarnEnabled()) {
      return;
    }

    MDC.put("api", api);
    logger.warn(message, args);
    MDC.remove("api");
  }

  public static void warn(KafkaConnectionContextInternal ctx, Logger logger, String message, Object... args) {
    String apiId = ctx.getAttribute("gravitee.attribute.api");
    args = prepend(ctx.id(), args);
    warn(apiId, logger, "[connectionId:{}] "+message, args);
  }

  public static void info(String api, Logger logger, String message, Object... args) {
    if (!logger.isInfoEnabled()) {
      return;
    }

    MDC.put("api", api);
    logger.info(message, args);
    MDC.remove("api");
  }

  public static void info(KafkaConnectionContextInternal ctx, Logger logger, String message, Object... args) {
    String apiId = ctx.getAttribute("gravitee.attribute.api");
    args = prepend(ctx.id(), args);
    info(apiId, logger, "[connectionId:{}] "+message, args);
  }

  public static void error(String api, Logger logger, String message, Object... args) {
    if (!logger.isErrorEnabled()) {
      return;
    }

    MDC.put("api", api);
    logger.error(message, args);
    MDC.remove("api");
  }

  public static void error(KafkaConnectionContextInternal ctx, Logger logger, String message, Object... args) {
    String apiId = ctx.getAttribute("gravitee.attribute.api");
    args = prepend(ctx.id(), args);
    error(apiId, logger, "[connectionId:{}] "+message, args);
  }

  /**
   * Builds a new array one slot longer than args, with value at index 0. With no args the result
   * is just [value].
   */
  private static Object[] prepend(Object value, Object... args) {
    Object[] result = new Object[args.length+1];
    result[0] = value;
    System.arraycopy(args, 0, result, 1, args.length);

    return result;
  }


  /**
   * Traces, on the connection, when the step named {@code step} starts, completes or fails.
   */
  public static <T> CompletableTransformer traceOnCompletable(KafkaConnectionContextInternal ctx, Logger logger, String step) {
    // The error is logged as error.toString(), a formatting argument rather than a trailing
    // throwable, so only its class and message appear, with no stack trace.
    return upstream -> upstream
      .doOnSubscribe(d -> trace(ctx, logger, "{} started", step))
      .doOnComplete(() -> trace(ctx, logger, "{} completed", step))
      .doOnError(error -> trace(ctx, logger, "{} failed: {}", step, error.toString()));
  }

  /**
   * Traces, on the connection, when the step named {@code step} starts, succeeds or fails.
   */
  public static <T> SingleTransformer<T, T> traceOnSingle(KafkaConnectionContextInternal ctx, Logger logger, String step) {
    // The emitted value is not logged on success, only the step name.
    return upstream -> upstream
      .doOnSubscribe(d -> trace(ctx, logger, "{} started", step))
      .doOnSuccess(value -> trace(ctx, logger, "{} succeeded", step))
      .doOnError(error -> trace(ctx, logger, "{} failed: {}", step, error.toString()));
  }
}
