package com.mineza.reactor.nativekafka.virtualcluster.routing.admin;

import com.mineza.reactor.nativekafka.client.prepare.KafkaRequestFactory;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;
import com.mineza.reactor.nativekafka.utils.Topic;
import com.mineza.reactor.nativekafka.virtualcluster.RouterFrames;
import com.mineza.reactor.nativekafka.virtualcluster.VirtualClusterTimeouts;
import com.mineza.reactor.nativekafka.virtualcluster.identity.TopicClusterIndexService;
import com.mineza.reactor.nativekafka.virtualcluster.metadata.MetadataCacheService;
import com.mineza.reactor.nativekafka.virtualcluster.transport.ClusterRequestSender;

import io.gravitee.node.logging.NodeLoggerFactory;
import io.netty.buffer.Unpooled;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.message.CreatePartitionsRequestData;
import org.apache.kafka.common.message.CreatePartitionsResponseData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.CreatePartitionsRequest;
import org.apache.kafka.common.requests.CreatePartitionsResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.RequestUtils;
import org.slf4j.Logger;

/**
 * Fans out {@code CreatePartitions} requests across backends based on
 * our own topic → cluster index. Each topic in the request is looked up; the
 * request is grouped by backend, a per-backend sub-request is forwarded to
 * that backend, and the per-cluster responses are merged
 * back into a single {@link
 * org.apache.kafka.common.message.CreatePartitionsResponseData} addressed to
 * the client.
 *
 * <p>Three failure modes are handled inline:
 * <ul>
 *   <li>Topic not in {@link TopicClusterIndexService}: returns
 *       {@code UNKNOWN_TOPIC_OR_PARTITION}.</li>
 *   <li>Per-cluster send failure or timeout: stamps
 *       {@code COORDINATOR_NOT_AVAILABLE} for every topic routed to that
 *       cluster.</li>
 *   <li>Errors reported by the backend for a topic are forwarded
 *       from the backend response unchanged.</li>
 * </ul>
 *
 * <p>When at least one topic succeeded and the request was not
 * {@code validateOnly}, the local {@link MetadataCacheService} is refreshed
 * before the response is written.
 */
public class CreatePartitionsRouter {

  /**
   * Debug logs go through execCtx.withLogger(log) so they carry the request's context.
   */
  private static final Logger log = NodeLoggerFactory.getLogger(CreatePartitionsRouter.class);

  private final TopicClusterIndexService topicClusterIndex;
  private final MetadataCacheService metadataCacheService;

  public CreatePartitionsRouter(
    TopicClusterIndexService topicClusterIndex,
    MetadataCacheService metadataCacheService
  ) {
    this.topicClusterIndex = topicClusterIndex;
    this.metadataCacheService = metadataCacheService;
  }

  public Completable handle(
    KafkaExecutionContextInternal execCtx,
    KafkaServerSocket client,
    KafkaFrame request,
    ClusterRequestSender sender
  ) {
    RequestHeader clientHeader = request.requestHeader();
    CreatePartitionsRequest body = (CreatePartitionsRequest) request.requestBody();
    int timeoutMs = body.data().timeoutMs();
    boolean validateOnly = body.data().validateOnly();
    // Topics with a null or empty name are dropped here and get no entry at all in the response.
    List<CreatePartitionsRequestData.CreatePartitionsTopic> requested = extractTopics(body.data());
    // Covers a null topic list as well as one where every name was blank; no backend is contacted
    // and no refresh runs.
    if (requested.isEmpty()) {
      return RouterFrames.writeResponse(execCtx, client, clientHeader, new CreatePartitionsResponseData());
    }
    return resolveWithRefresh(execCtx, requested, sender)
      .flatMap(clusterByTopic -> dispatchAndMerge(
        execCtx,
        requested,
        clusterByTopic,
        timeoutMs,
        validateOnly,
        clientHeader,
        sender
      ))
      .flatMap(merged -> refreshAfterAnySuccess(execCtx, merged, validateOnly, requested, sender))
      .flatMapCompletable(merged -> RouterFrames.writeResponse(execCtx, client, clientHeader, merged));
  }

  /**
   * Resolve every requested topic to its backend index. If any topic is
   * missing, refresh the metadata cache once and re-resolve; when the refresh
   * fails, the first-pass resolution is used.
   */
  private Single<Map<String, OptionalInt>> resolveWithRefresh(
    KafkaExecutionContextInternal execCtx,
    List<CreatePartitionsRequestData.CreatePartitionsTopic> topics,
    ClusterRequestSender sender
  ) {
    Map<String, OptionalInt> firstPass = lookupAll(topics);
    // The cache is refreshed at most once per request, and only when some topic did not resolve.
    boolean anyMissing = firstPass.values().stream().anyMatch(OptionalInt::isEmpty);
    if (!anyMissing) {
      return Single.just(firstPass);
    }
    return metadataCacheService
      .refresh(sender)
      .map(ignored -> lookupAll(topics))
      .onErrorReturn(err -> {
        execCtx
          .withLogger(log)
          .debug("Metadata refresh during CreatePartitions resolution failed: {}; using stale cache", err.toString());
        // Topics still unresolved on this path end up as UNKNOWN_TOPIC_OR_PARTITION in
        // dispatchAndMerge.
        return firstPass;
      });
  }

  private Map<String, OptionalInt> lookupAll(List<CreatePartitionsRequestData.CreatePartitionsTopic> topics) {
    // Keyed by name, so a topic listed twice has one entry.
    Map<String, OptionalInt> resolved = new LinkedHashMap<>();
    for (CreatePartitionsRequestData.CreatePartitionsTopic topic : topics) {
      resolved.put(topic.name(), topicClusterIndex.getClusterIndex(Topic.byName(topic.name())));
    }
    return resolved;
  }

  private Single<CreatePartitionsResponseData> dispatchAndMerge(
    KafkaExecutionContextInternal execCtx,
    List<CreatePartitionsRequestData.CreatePartitionsTopic> requested,
    Map<String, OptionalInt> clusterByTopic,
    int timeoutMs,
    boolean validateOnly,
    RequestHeader clientHeader,
    ClusterRequestSender sender
  ) {
    // TreeMap fixes the send order to ascending cluster index, for example clusters 2, 0, 2 become
    // calls for 0 then 2. Zip hands back results in this same order.
    Map<Integer, List<CreatePartitionsRequestData.CreatePartitionsTopic>> perCluster = new TreeMap<>();
    List<CreatePartitionsResponseData.CreatePartitionsTopicResult> unknownResults = new ArrayList<>();
    for (CreatePartitionsRequestData.CreatePartitionsTopic topic : requested) {
      // Every requested name has a key, because lookupAll ran over the same list.
      OptionalInt cluster = clusterByTopic.get(topic.name());
      if (cluster.isPresent()) {
        perCluster.computeIfAbsent(cluster.getAsInt(), k -> new ArrayList<>()).add(topic);
      } else {
        unknownResults.add(unknownTopicResult(topic.name()));
      }
    }
    // The post-merge refresh still runs, but it finds no success and returns at once.
    if (perCluster.isEmpty()) {
      // Every topic unknown — short-circuit before any backend round trip.
      CreatePartitionsResponseData data = new CreatePartitionsResponseData();
      data.results().addAll(unknownResults);
      return Single.just(data);
    }
    List<Single<List<CreatePartitionsResponseData.CreatePartitionsTopicResult>>> calls = new ArrayList<>(
      perCluster.size()
    );
    for (Map.Entry<Integer, List<CreatePartitionsRequestData.CreatePartitionsTopic>> entry : perCluster.entrySet()) {
      int clusterIndex = entry.getKey();
      List<CreatePartitionsRequestData.CreatePartitionsTopic> topicsForCluster = entry.getValue();
      calls.add(
        forwardToCluster(
          execCtx,
          clusterIndex,
          topicsForCluster,
          clientHeader.apiVersion(),
          timeoutMs,
          validateOnly,
          sender
        )
      );
    }
    // Each call already turns its errors into stamped results, so the zip only fails on a fault
    // outside those calls. It waits for every backend before merging.
    return Single.zip(calls, perClusterResults -> mergeResults(requested, unknownResults, perClusterResults));
  }

  /**
   * One backend round trip for {@code topics}. Falls back to a per-topic
   * {@code COORDINATOR_NOT_AVAILABLE} stamp when the round trip fails or
   * times out.
   */
  private Single<List<CreatePartitionsResponseData.CreatePartitionsTopicResult>> forwardToCluster(
    KafkaExecutionContextInternal execCtx,
    int clusterIndex,
    List<CreatePartitionsRequestData.CreatePartitionsTopic> topics,
    short apiVersion,
    int timeoutMs,
    boolean validateOnly,
    ClusterRequestSender sender
  ) {
    SubRequest sub = buildSubRequest(topics, apiVersion, timeoutMs, validateOnly);
    return sender
      .send(clusterIndex, sub.frame)
      .timeout(VirtualClusterTimeouts.BACKEND_CALL.toMillis(), TimeUnit.MILLISECONDS)
      .map(responseFrame -> {
        // Decoded with the sub-request header, not the client's, because that header's version and
        // correlation id are the ones sent to the backend.
        CreatePartitionsResponse response = (CreatePartitionsResponse) responseFrame.responseBody(sub.header);
        // Copy of the backend's result list.
        List<CreatePartitionsResponseData.CreatePartitionsTopicResult> bucket = new ArrayList<>(
          response.data().results()
        );
        return bucket;
      })
      .onErrorReturn(err -> stampClusterError(execCtx, clusterIndex, topics, err));
  }

  private static List<CreatePartitionsResponseData.CreatePartitionsTopicResult> stampClusterError(
    KafkaExecutionContextInternal execCtx,
    int clusterIndex,
    List<CreatePartitionsRequestData.CreatePartitionsTopic> topics,
    Throwable err
  ) {
    execCtx
      .withLogger(log)
      .debug(
        "CreatePartitions fan-out to cluster {} errored: {}; stamping COORDINATOR_NOT_AVAILABLE per topic",
        clusterIndex,
        err.toString()
      );
    List<CreatePartitionsResponseData.CreatePartitionsTopicResult> stamped = new ArrayList<>(topics.size());
    for (CreatePartitionsRequestData.CreatePartitionsTopic topic : topics) {
      stamped.add(
        new CreatePartitionsResponseData.CreatePartitionsTopicResult()
          .setName(topic.name())
          .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
      );
    }
    return stamped;
  }

  /**
   * After the response is assembled, trigger a metadata refresh so a
   * subsequent {@code MetadataRequest} from the client sees the new partition
   * counts. Skipped when {@code validateOnly} is set or when no topic
   * succeeded. A failed refresh still returns the merged response.
   */
  private Single<CreatePartitionsResponseData> refreshAfterAnySuccess(
    KafkaExecutionContextInternal execCtx,
    CreatePartitionsResponseData merged,
    boolean validateOnly,
    List<CreatePartitionsRequestData.CreatePartitionsTopic> requested,
    ClusterRequestSender sender
  ) {
    if (validateOnly) {
      return Single.just(merged);
    }
    // One successful topic is enough to trigger the refresh, even if others failed.
    boolean anyApplied = merged.results().stream().anyMatch(r -> Errors.forCode(r.errorCode()) == Errors.NONE);
    if (!anyApplied) {
      return Single.just(merged);
    }
    // The refresh waits, within its attempts, for the new counts of the topics that succeeded.
    Map<String, Integer> counts = new HashMap<>();
    requested.forEach(topic -> counts.put(topic.name(), topic.count()));
    merged.results().stream().filter(r -> r.errorCode() != Errors.NONE.code()).forEach(r -> counts.remove(r.name()));
    return metadataCacheService
      .refreshAfterMutation(MetadataCacheService.withPartitions(counts), sender)
      .map(ignored -> merged)
      .onErrorReturn(err -> {
        execCtx
          .withLogger(log)
          .debug("Post-CreatePartitions metadata refresh failed: {}; client may see stale partition count", err.toString());
        return merged;
      });
  }

  /**
   * Keeps the header next to its frame, because the response must be decoded against the header
   * that was actually sent.
   */
  private record SubRequest(KafkaFrame frame, RequestHeader header) {}

  /**
   * Build a fresh {@code CreatePartitionsRequest} carrying only the given
   * topics, with a gateway client id and a gateway-internal correlation id,
   * and serialize it into a frame.
   */
  private SubRequest buildSubRequest(
    List<CreatePartitionsRequestData.CreatePartitionsTopic> topics,
    short apiVersion,
    int timeoutMs,
    boolean validateOnly
  ) {
    CreatePartitionsRequestData.CreatePartitionsTopicCollection coll =
      new CreatePartitionsRequestData.CreatePartitionsTopicCollection(topics.size());
    for (CreatePartitionsRequestData.CreatePartitionsTopic source : topics) {
      // Only name, count and assignments are carried from the client's topic into the sub-request.
      CreatePartitionsRequestData.CreatePartitionsTopic copy = new CreatePartitionsRequestData.CreatePartitionsTopic();
      copy.setName(source.name());
      copy.setCount(source.count());
      copy.setAssignments(source.assignments());
      coll.add(copy);
    }
    // timeoutMs and validateOnly are the client's values, so every backend gets the same settings.
    CreatePartitionsRequestData data = new CreatePartitionsRequestData().setTimeoutMs(timeoutMs).setValidateOnly(validateOnly);
    data.setTopics(coll);
    CreatePartitionsRequest request = new CreatePartitionsRequest.Builder(data).build(apiVersion);
    // The client's apiVersion is kept so the sub-request encodes the same fields the client sent.
    // Client id and correlation id are the gateway's own.
    RequestHeader header = new RequestHeader(
      ApiKeys.CREATE_PARTITIONS,
      apiVersion,
      "kafka_gateway",
      KafkaRequestFactory.gatewayInternalCorrelationId()
    );
    KafkaFrame frame = KafkaFrame.create(
      Unpooled.wrappedBuffer(
        RequestUtils.serialize(header.data(), header.headerVersion(), request.data(), header.apiVersion())
      )
    );
    return new SubRequest(frame, header);
  }

  /**
   * Stitch per-backend response topic lists back into a single
   * {@link CreatePartitionsResponseData} payload addressed to the client. The
   * client's iteration order is preserved by walking the original
   * {@code requested} list — every result is matched by name and emitted in
   * input order, each result at most once. Topics that no result covered are
   * emitted as {@code UNKNOWN_TOPIC_OR_PARTITION} so the client never
   * observes a missing entry.
   */
  private CreatePartitionsResponseData mergeResults(
    List<CreatePartitionsRequestData.CreatePartitionsTopic> requested,
    List<CreatePartitionsResponseData.CreatePartitionsTopicResult> unknownResults,
    Object[] perClusterResults
  ) {
    // First entry wins. Unknown results go in first, but a name is either unknown or routed to one
    // cluster, so the two never collide.
    Map<String, CreatePartitionsResponseData.CreatePartitionsTopicResult> byName = new HashMap<>();
    for (CreatePartitionsResponseData.CreatePartitionsTopicResult unknown : unknownResults) {
      if (unknown.name() != null && !unknown.name().isEmpty()) {
        byName.putIfAbsent(unknown.name(), unknown);
      }
    }
    for (Object obj : perClusterResults) {
      @SuppressWarnings("unchecked")
      List<CreatePartitionsResponseData.CreatePartitionsTopicResult> bucket =
        (List<CreatePartitionsResponseData.CreatePartitionsTopicResult>) obj;
      for (CreatePartitionsResponseData.CreatePartitionsTopicResult result : bucket) {
        // Backend results with a blank name cannot be matched to a request and are dropped.
        if (result.name() != null && !result.name().isEmpty()) {
          byName.putIfAbsent(result.name(), result);
        }
      }
    }
    CreatePartitionsResponseData data = new CreatePartitionsResponseData();
    // The set compares results by value, so a topic name listed twice in the request is answered
    // only once.
    Set<CreatePartitionsResponseData.CreatePartitionsTopicResult> emitted = new LinkedHashSet<>();
    for (CreatePartitionsRequestData.CreatePartitionsTopic topic : requested) {
      CreatePartitionsResponseData.CreatePartitionsTopicResult result = byName.get(topic.name());
      if (result == null) {
        // Reached when the backend's response omitted this topic.
        result = unknownTopicResult(topic.name());
      }
      if (emitted.add(result)) {
        data.results().add(result);
      }
    }
    return data;
  }

  private static CreatePartitionsResponseData.CreatePartitionsTopicResult unknownTopicResult(String name) {
    return new CreatePartitionsResponseData.CreatePartitionsTopicResult()
      .setName(name)
      .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code());
  }

  private static List<CreatePartitionsRequestData.CreatePartitionsTopic> extractTopics(
    CreatePartitionsRequestData data
  ) {
    // A request with no topic list is treated as an empty request.
    if (data.topics() == null) {
      return List.of();
    }
    List<CreatePartitionsRequestData.CreatePartitionsTopic> topics = new ArrayList<>(data.topics().size());
    for (CreatePartitionsRequestData.CreatePartitionsTopic topic : data.topics()) {
      if (topic.name() != null && !topic.name().isEmpty()) {
        topics.add(topic);
      }
    }
    return topics;
  }
}
