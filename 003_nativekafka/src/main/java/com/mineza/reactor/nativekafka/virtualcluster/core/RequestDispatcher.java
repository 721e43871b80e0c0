/*
 * Routes each client request on a virtual-cluster connection, by the API key in its execution
 * context, to one of the endpoint's routers or to one of its Produce or InitProducerId helpers,
 * and returns the Completable that handler builds. Most branches cast the connection context to
 * its internal type and obtain a per-connection gateway-managed sender from the endpoint. Branches
 * that need a target cluster read the connection's ATTR_KAFKA_CLUSTER_INDEX attribute through
 * boundClusterOr, which falls back to 0. Keys with no branch go to clientSocket.write.
 */
package com.mineza.reactor.nativekafka.virtualcluster.core;

import com.mineza.reactor.nativekafka.broker.BrokerAddress;
import com.mineza.reactor.nativekafka.client.KafkaClientSocket;
import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.server.KafkaServerSocket;

import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.protocol.ApiKeys;

/**
 * Per-API dispatch for a virtual-cluster apiId.
 */
class RequestDispatcher {

  /**
   * The only state the dispatcher holds. All routers, senders and the apiId come from the
   * endpoint, and all per-request data comes from execCtx on each call.
   */
  private final VirtualClusterManagedEndpoint endpoint;

  RequestDispatcher(VirtualClusterManagedEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  /**
   * Routes one request by its API key, and the first matching branch wins. Keys not listed here
   * are forwarded unchanged through clientSocket. Only some handlers receive clientSocket; the
   * others answer through serverSocket and the gateway-managed sender.
   */
  Completable dispatch(
    KafkaExecutionContextInternal execCtx,
    KafkaClientSocket clientSocket,
    KafkaServerSocket serverSocket
  ) {
    // ApiKeys is an enum, so == comparison is exact. Every key appears in only one branch, so
    // reordering the branches would not change which handler runs; it only changes how many
    // comparisons a key passes first.
    ApiKeys apiKey = execCtx.apiKey();
    // Cached metadata serving.
    if (apiKey == ApiKeys.METADATA) {
      // If the connection context is not the internal type, this cast throws ClassCastException
      // straight out of dispatch rather than as a Completable error. The same holds for every cast
      // below.
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // Unlike DescribeCluster below, the Metadata path also receives the gateway-managed sender
      // for this connection, along with the raw request frame and serverSocket.
      return endpoint
        .metadataServing()
        .serveCachedMetadata(
          execCtx,
          connCtxInternal,
          execCtx.request().frame(),
          serverSocket,
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // Cached DescribeCluster serving.
    if (apiKey == ApiKeys.DESCRIBE_CLUSTER) {
      // No gateway-managed sender is passed here, so the cached-DescribeCluster path has only the
      // frame, the context and serverSocket to build its reply.
      return endpoint
        .metadataServing()
        .serveCachedDescribeCluster(
          execCtx,
          (KafkaConnectionContextInternal) execCtx.connectionContext(),
          execCtx.request().frame(),
          serverSocket
        );
    }
    // Coordinator routing across the configured clusters.
    if (apiKey == ApiKeys.FIND_COORDINATOR) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // The coordinator router receives the connection context itself, not just a cluster index,
      // and gets the sender for any upstream calls it makes.
      return endpoint
        .findCoordinatorRouter()
        .handle(
          execCtx,
          connCtxInternal,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // JoinGroup and ConsumerGroupHeartbeat carry the consumer subscription, so they are
    // routed subscription-aware.
    if (apiKey == ApiKeys.JOIN_GROUP || apiKey == ApiKeys.CONSUMER_GROUP_HEARTBEAT) {
      // These handlers get clientSocket as well as the sender, unlike the admin routers below.
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      return endpoint
        .groupRequestRouter()
        .handleSubscriptionAware(
          execCtx,
          clientSocket,
          serverSocket,
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // Remaining group coordinator APIs are routed through the group router's cache.
    if (
      apiKey == ApiKeys.HEARTBEAT ||
      apiKey == ApiKeys.SYNC_GROUP ||
      apiKey == ApiKeys.LEAVE_GROUP
    ) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // Takes the same arguments as the subscription-aware path above. The two differ only in
      // which router method handles the request.
      return endpoint
        .groupRequestRouter()
        .handleCacheRouted(
          execCtx,
          clientSocket,
          serverSocket,
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // OFFSET_COMMIT + OFFSET_FETCH both carry a group_id key.
    if (apiKey == ApiKeys.OFFSET_COMMIT || apiKey == ApiKeys.OFFSET_FETCH) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // One router method handles both OffsetCommit and OffsetFetch, and receives clientSocket as
      // well as the sender.
      return endpoint
        .offsetCommitFetchRouter()
        .handle(execCtx, clientSocket, serverSocket, endpoint.gatewayManagedSender(connCtxInternal));
    }
    if (apiKey == ApiKeys.PRODUCE) {
      // Produce goes to an endpoint method with only clientSocket and serverSocket. No
      // gateway-managed sender is obtained for it.
      return endpoint.rewriteThenForwardProduce(execCtx, clientSocket, serverSocket);
    }
    if (apiKey == ApiKeys.INIT_PRODUCER_ID) {
      // InitProducerId follows the same shape as Produce: an endpoint method given both sockets
      // and no sender.
      return endpoint.rewriteThenForwardInitProducerId(execCtx, clientSocket, serverSocket);
    }
    // Transaction APIs target the connection's bound cluster.
    if (
      apiKey == ApiKeys.ADD_PARTITIONS_TO_TXN ||
      apiKey == ApiKeys.ADD_OFFSETS_TO_TXN ||
      apiKey == ApiKeys.END_TXN ||
      apiKey == ApiKeys.TXN_OFFSET_COMMIT
    ) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // The transaction router gets the bound cluster index and the endpoint's apiId. For example,
      // a connection whose ATTR_KAFKA_CLUSTER_INDEX is 2 targets 2, and one without the attribute
      // targets 0.
      return endpoint
        .txnRequestRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          boundClusterOr(connCtxInternal, 0),
          endpoint.apiId(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // Admin topic APIs.
    if (apiKey == ApiKeys.CREATE_TOPICS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // CreateTopics, DeleteTopics, DescribeConfigs, AlterConfigs, CreatePartitions and
      // DeleteRecords all call their router with the same four arguments: context, serverSocket,
      // frame and sender. None of them gets a cluster index.
      return endpoint
        .createTopicsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    if (apiKey == ApiKeys.DELETE_TOPICS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      return endpoint
        .deleteTopicsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // Configuration APIs.
    if (apiKey == ApiKeys.DESCRIBE_CONFIGS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      return endpoint
        .describeConfigsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    if (apiKey == ApiKeys.ALTER_CONFIGS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      return endpoint
        .alterConfigsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // IncrementalAlterConfigs shares the AlterConfigs router.
    if (apiKey == ApiKeys.INCREMENTAL_ALTER_CONFIGS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      return endpoint
        .alterConfigsRouter()
        .handleIncremental(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    if (apiKey == ApiKeys.CREATE_PARTITIONS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      return endpoint
        .createPartitionsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // Group-id-targeted APIs; the bound cluster (or 0) is the fallback target.
    if (apiKey == ApiKeys.DESCRIBE_GROUPS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // The fallback is resolved here, before the router runs, so a missing attribute becomes 0
      // rather than null by the time DescribeGroups is handled.
      int fallbackTargetCluster = boundClusterOr(connCtxInternal, 0);
      return endpoint
        .describeGroupsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal),
          fallbackTargetCluster
        );
    }
    if (apiKey == ApiKeys.CONSUMER_GROUP_DESCRIBE) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // Same fallback rule as DescribeGroups: the bound index if set, otherwise 0.
      int fallbackTargetCluster = boundClusterOr(connCtxInternal, 0);
      return endpoint
        .consumerGroupDescribeRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal),
          fallbackTargetCluster
        );
    }
    // ListGroups receives the bound cluster index and the resolved broker address, either may be null.
    if (apiKey == ApiKeys.LIST_GROUPS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // Unlike the other group branches, the raw attribute is passed without a default, so an
      // unbound connection reaches the ListGroups router with null instead of 0.
      Integer boundClusterIdx = (Integer) connCtxInternal.getInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX");
      // Read from the connection's internal attributes. If the value stored under that key is not
      // a BrokerAddress, the cast fails here.
      BrokerAddress boundBroker = (BrokerAddress) connCtxInternal.getInternalAttribute(
        "ATTR_INTERNAL_KAFKA_RESOLVED_BROKER_ADDRESS"
      );
      return endpoint
        .listGroupsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal),
          boundClusterIdx,
          boundBroker
        );
    }
    if (apiKey == ApiKeys.DELETE_GROUPS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      // DeleteGroups and OffsetDelete below use the same bound-or-0 fallback as DescribeGroups.
      int fallbackTargetCluster = boundClusterOr(connCtxInternal, 0);
      return endpoint
        .deleteGroupsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal),
          fallbackTargetCluster
        );
    }
    if (apiKey == ApiKeys.OFFSET_DELETE) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      int fallbackTargetCluster = boundClusterOr(connCtxInternal, 0);
      return endpoint
        .offsetDeleteRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal),
          fallbackTargetCluster
        );
    }
    // ACL APIs are not forwarded; the refusal router answers them.
    if (apiKey == ApiKeys.DESCRIBE_ACLS || apiKey == ApiKeys.CREATE_ACLS || apiKey == ApiKeys.DELETE_ACLS) {
      // The three ACL keys skip the connection-context cast and the sender, and are answered from
      // serverSocket and the frame alone.
      return endpoint.aclRefusalRouter().handle(execCtx, serverSocket, execCtx.request().frame());
    }
    if (apiKey == ApiKeys.DELETE_RECORDS) {
      KafkaConnectionContextInternal connCtxInternal =
        (KafkaConnectionContextInternal) execCtx.connectionContext();
      return endpoint
        .deleteRecordsRouter()
        .handle(
          execCtx,
          serverSocket,
          execCtx.request().frame(),
          endpoint.gatewayManagedSender(connCtxInternal)
        );
    }
    // Anything else is forwarded upstream as-is.
    return clientSocket.write(execCtx);
  }

  /**
   * Resolve the cluster index bound to this connection, or {@code fallback} when no
   * {@code ATTR_KAFKA_CLUSTER_INDEX} attribute is set.
   */
  private static int boundClusterOr(KafkaConnectionContextInternal connCtxInternal, int fallback) {
    // The attribute is cast to Integer, so an absent attribute yields null and selects the
    // fallback, while a present one is unboxed on return. For example, a stored 3 returns 3, and a
    // missing attribute returns fallback.
    Integer boundClusterIdx = (Integer) connCtxInternal.getInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX");
    return boundClusterIdx != null ? boundClusterIdx : fallback;
  }
}
