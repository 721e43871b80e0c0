package com.mineza.reactor.nativekafka.virtualcluster.core;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatRequest;
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.slf4j.Logger;

/**
 * Decodes consumer subscription topics from JoinGroup and ConsumerGroupHeartbeat requests.
 */
public final class SubscriptionDecoder {

  private static final Logger log = NodeLoggerFactory.getLogger(SubscriptionDecoder.class);
  public static final String CONSUMER_PROTOCOL_TYPE = "consumer";

  /**
   * Holds static helpers only and is never instantiated.
   */
  private SubscriptionDecoder() {}

  /**
   * Decode subscribed topics from a JoinGroup request.
   *
   * @param request the JoinGroup request.
   * @return an empty Optional if protocolType is not "consumer" or no topic could be decoded,
   *         otherwise the Set of subscribed topics.
   */
  public static Optional<Set<String>> decodeJoinGroup(JoinGroupRequest request) {
    String protocolType = request.data().protocolType();
    // A null protocolType also lands here, since equals is called on the constant.
    if (!CONSUMER_PROTOCOL_TYPE.equals(protocolType)) {
      log.debug(
        "JoinGroup protocolType '{}' is not '{}'; skipping subscription decoding for group '{}'",
        protocolType,
        CONSUMER_PROTOCOL_TYPE,
        request.data().groupId()
      );
      return Optional.empty();
    }

    JoinGroupRequestData.JoinGroupRequestProtocolCollection protocols = request.data().protocols();
    if (protocols == null || protocols.isEmpty()) {
      return Optional.empty();
    }

    // The insertion-ordered set removes duplicate topics listed by several protocols. For example,
    // two protocols both naming "orders" yield one entry. The order is lost when the result is
    // copied into a HashSet.
    Set<String> topics = new LinkedHashSet<>();
    for (JoinGroupRequestData.JoinGroupRequestProtocol protocol : protocols) {
      byte[] metadata = protocol.metadata();
      // Empty or missing metadata for one protocol is skipped silently. The remaining protocols
      // are still decoded.
      if (metadata == null || metadata.length == 0) {
        continue;
      }
      // A protocol whose metadata fails to deserialize is only logged at debug. Topics from the
      // other protocols are kept.
      try {
        ConsumerPartitionAssignor.Subscription subscription =
          ConsumerProtocol.deserializeSubscription(ByteBuffer.wrap(metadata));
        List<String> protocolTopics = subscription.topics();
        if (protocolTopics != null) {
          topics.addAll(protocolTopics);
        }
      } catch (Exception e) {
        log.debug(
          "Failed to deserialize JoinGroup subscription for group '{}' (protocol '{}'): {}",
          request.data().groupId(),
          protocol.name(),
          e.getMessage()
        );
      }
    }

    // An empty set is never returned; no decoded topics becomes Optional.empty().
    return topics.isEmpty() ? Optional.empty() : Optional.of(new HashSet<>(topics));
  }

  /**
   * Decode subscribed topics from a ConsumerGroupHeartbeat request.
   *
   * @param request the ConsumerGroupHeartbeat request.
   * @return an empty Optional if subscribedTopicNames is null or empty, otherwise the Set of subscribed topics.
   */
  public static Optional<Set<String>> decodeConsumerGroupHeartbeat(ConsumerGroupHeartbeatRequest request) {
    List<String> topics = request.data().subscribedTopicNames();
    if (topics == null || topics.isEmpty()) {
      return Optional.empty();
    }
    // Copying into a HashSet drops duplicate names; ["a","a","b"] becomes {a, b}.
    return Optional.of(new HashSet<>(topics));
  }
}
