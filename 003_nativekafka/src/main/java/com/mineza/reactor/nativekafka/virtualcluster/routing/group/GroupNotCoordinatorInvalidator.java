/*
 * Watches responses to group-keyed Kafka RPCs and, when one reports NOT_COORDINATOR from the
 * cluster that the connection's router has cached for the group, asks the router to drop that
 * mapping. intercept filters by API key and reads the router and the responding cluster index from
 * the connection's internal attributes. It then pulls the group id from the request frame with
 * extractGroupId and checks the parsed response with isNotCoordinator. Eviction is asynchronous:
 * the invalidate Completable is subscribed without waiting, so intercept returns before the cache
 * changes. Failures inside the try block and in the eviction are logged at debug rather than
 * thrown.
 */
package com.mineza.reactor.nativekafka.virtualcluster.routing.group;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;
import com.mineza.reactor.nativekafka.context.KafkaExecutionContextInternal;
import com.mineza.reactor.nativekafka.internals.KafkaFrame;
import com.mineza.reactor.nativekafka.internals.interceptor.FrameInterceptor;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.EnumSet;
import java.util.Set;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatRequest;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatResponse;
import org.apache.kafka.common.requests.HeartbeatRequest;
import org.apache.kafka.common.requests.HeartbeatResponse;
import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.JoinGroupResponse;
import org.apache.kafka.common.requests.LeaveGroupRequest;
import org.apache.kafka.common.requests.LeaveGroupResponse;
import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.OffsetCommitResponse;
import org.apache.kafka.common.requests.OffsetFetchRequest;
import org.apache.kafka.common.requests.OffsetFetchResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.apache.kafka.common.requests.SyncGroupRequest;
import org.apache.kafka.common.requests.SyncGroupResponse;
import org.slf4j.Logger;

/**
 * Drops the routing-cache entry for a group when its Kafka backend reports
 * {@code NOT_COORDINATOR} on a group RPC the gateway forwarded there.
 *
 * <p>The routing cache maps <em>client group id &rarr; cluster index</em>.
 * When the cluster the cache remembers is no longer the one Kafka considers
 * authoritative for the group, the backend answers {@code NOT_COORDINATOR}.
 * Without an explicit invalidation here, the next request from the
 * consumer would land on the same stale cluster because the cache still
 * says so.
 *
 * <p>Any group-keyed response carrying {@code NOT_COORDINATOR} from the
 * cluster the cache points at evicts the cached mapping so the group is
 * probed again.
 */
public class GroupNotCoordinatorInvalidator implements FrameInterceptor {

    private static final Logger log = NodeLoggerFactory.getLogger(GroupNotCoordinatorInvalidator.class);

    /**
     * Only these RPCs carry a group id in their request; any other API key leaves intercept at its
     * first check, before any frame is parsed.
     */
    private static final Set<ApiKeys> GROUP_RPCS = EnumSet.of(
            ApiKeys.HEARTBEAT,
            ApiKeys.JOIN_GROUP,
            ApiKeys.SYNC_GROUP,
            ApiKeys.LEAVE_GROUP,
            ApiKeys.OFFSET_COMMIT,
            ApiKeys.OFFSET_FETCH,
            ApiKeys.CONSUMER_GROUP_HEARTBEAT
    );

    /**
     * Taken once as a short so it can be compared directly with the errorCode() fields of the
     * response data.
     */
    private static final short NOT_COORDINATOR_CODE = Errors.NOT_COORDINATOR.code();

    @Override
    public void intercept(KafkaExecutionContextInternal executionContext, KafkaFrame responseFrame) {
        ApiKeys apiKey = executionContext.apiKey();
        if (!GROUP_RPCS.contains(apiKey)) {
            return;
        }
        KafkaConnectionContextInternal connCtx =
                (KafkaConnectionContextInternal) executionContext.connectionContext();
        // With no router on the connection there is no group routing cache to correct, so the
        // response passes untouched.
        GroupClusterRouter router = (GroupClusterRouter) connCtx.getInternalAttribute("ATTR_GROUP_CLUSTER_ROUTER");
        if (router == null) {
            return;
        }
        // The connection's current cluster index stands for the cluster that produced this
        // response. Without it there is no way to tell whether the cache points at the answering
        // cluster.
        Integer responseCluster = (Integer) connCtx.getInternalAttribute("ATTR_KAFKA_CLUSTER_INDEX");
        if (responseCluster == null) {
            return;
        }

        // Casting the request and response bodies to the type implied by apiKey and parsing them
        // can throw; the catch below turns that into a debug log.
        try {
            KafkaFrame requestFrame = executionContext.request().frame();
            RequestHeader requestHeader = requestFrame.requestHeader();
            // The group id is read before the response is parsed, so a request with no usable id
            // skips parsing entirely.
            String groupId = extractGroupId(apiKey, requestFrame);
            if (groupId == null) {
                return;
            }
            // The response is parsed with the request's header so that its body is decoded at the
            // same API version the client used.
            if (!isNotCoordinator(responseFrame, requestHeader, apiKey)) {
                return;
            }

            // Eviction happens only when the cached cluster equals the answering one. With cached
            // 1 and a response from cluster 1, the entry is invalidated; with cached 1 and a
            // response from cluster 0, filter empties and a mapping already moved elsewhere is
            // kept.
            router.getCachedCluster(groupId)
                    .filter(cached -> cached.equals(responseCluster))
                    .flatMapCompletable(cached -> {
                        connCtx.withLogger(log).debug(
                                "Group '{}' returned NOT_COORDINATOR from cluster {}; evicting routing cache for re-probe",
                                groupId, responseCluster);
                        return router.invalidate(groupId);
                    })
                    .subscribe(
                            () -> { /* evicted, or no matching cached entry to evict */ },
                            err -> connCtx.withLogger(log).debug(
                                    "NOT_COORDINATOR invalidation failed: {}", err.toString())
                    );
        } catch (Exception e) {
            connCtx.withLogger(log).debug("NOT_COORDINATOR invalidation skipped: {}", e.toString());
        }
    }

    /**
     * Casts the request body to the type matching apiKey and returns its group id. Keys outside
     * GROUP_RPCS yield null.
     */
    private static String extractGroupId(ApiKeys apiKey, KafkaFrame requestFrame) {
        return switch (apiKey) {
            case HEARTBEAT              -> ((HeartbeatRequest) requestFrame.requestBody()).data().groupId();
            case JOIN_GROUP             -> ((JoinGroupRequest) requestFrame.requestBody()).data().groupId();
            case SYNC_GROUP             -> ((SyncGroupRequest) requestFrame.requestBody()).data().groupId();
            case LEAVE_GROUP            -> ((LeaveGroupRequest) requestFrame.requestBody()).data().groupId();
            case OFFSET_COMMIT          -> ((OffsetCommitRequest) requestFrame.requestBody()).data().groupId();
            // The top-level group id is read, or else the id of a batched request's only group. A
            // null or empty value yields null, so such requests and multi-group batches are skipped.
            case OFFSET_FETCH           -> {
                OffsetFetchRequest ofReq = (OffsetFetchRequest) requestFrame.requestBody();
                String legacy = ofReq.data().groupId();
                if ((legacy == null || legacy.isEmpty())
                        && ofReq.data().groups() != null && ofReq.data().groups().size() == 1) {
                    legacy = ofReq.data().groups().get(0).groupId();
                }
                yield (legacy != null && !legacy.isEmpty()) ? legacy : null;
            }
            case CONSUMER_GROUP_HEARTBEAT -> ((ConsumerGroupHeartbeatRequest) requestFrame.requestBody()).data().groupId();
            default                     -> null;
        };
    }

    /**
     * Where NOT_COORDINATOR can appear differs per RPC. Heartbeat, join, sync and consumer-group
     * heartbeat carry one top-level code. LeaveGroup can also carry per-member codes, OffsetCommit
     * only per-partition codes, and OffsetFetch has top-level, per-group and per-partition codes.
     */
    private static boolean isNotCoordinator(KafkaFrame responseFrame, RequestHeader requestHeader, ApiKeys apiKey) {
        return switch (apiKey) {
            case HEARTBEAT -> ((HeartbeatResponse) responseFrame.responseBody(requestHeader))
                    .data().errorCode() == NOT_COORDINATOR_CODE;
            case JOIN_GROUP -> ((JoinGroupResponse) responseFrame.responseBody(requestHeader))
                    .data().errorCode() == NOT_COORDINATOR_CODE;
            case SYNC_GROUP -> ((SyncGroupResponse) responseFrame.responseBody(requestHeader))
                    .data().errorCode() == NOT_COORDINATOR_CODE;
            // A batch leave is flagged if either the top-level code or any single member's code is
            // NOT_COORDINATOR. A null member list counts as no members.
            case LEAVE_GROUP -> {
                LeaveGroupResponse lgr = (LeaveGroupResponse) responseFrame.responseBody(requestHeader);
                yield lgr.data().errorCode() == NOT_COORDINATOR_CODE
                        || (lgr.data().members() != null &&
                            lgr.data().members().stream().anyMatch(m -> m.errorCode() == NOT_COORDINATOR_CODE));
            }
            // Every partition of every topic is scanned, and one NOT_COORDINATOR partition is
            // enough to flag the whole commit.
            case OFFSET_COMMIT -> {
                OffsetCommitResponse ocr = (OffsetCommitResponse) responseFrame.responseBody(requestHeader);
                yield ocr.data().topics().stream()
                        .flatMap(t -> t.partitions().stream())
                        .anyMatch(p -> p.errorCode() == NOT_COORDINATOR_CODE);
            }
            // Levels are checked in order and the first hit yields true. For example, a response
            // whose only group entry has NOT_COORDINATOR returns true before the topics are read.
            // A null groups or topics list skips that level.
            case OFFSET_FETCH -> {
                OffsetFetchResponse ofr = (OffsetFetchResponse) responseFrame.responseBody(requestHeader);
                if (ofr.data().errorCode() == NOT_COORDINATOR_CODE) {
                    yield true;
                }
                if (ofr.data().groups() != null && ofr.data().groups().stream()
                        .anyMatch(g -> g.errorCode() == NOT_COORDINATOR_CODE)) {
                    yield true;
                }
                if (ofr.data().topics() == null) {
                    yield false;
                }
                yield ofr.data().topics().stream()
                        .flatMap(t -> t.partitions().stream())
                        .anyMatch(p -> p.errorCode() == NOT_COORDINATOR_CODE);
            }
            case CONSUMER_GROUP_HEARTBEAT -> ((ConsumerGroupHeartbeatResponse) responseFrame.responseBody(requestHeader))
                    .data().errorCode() == NOT_COORDINATOR_CODE;
            // Unreachable for keys in GROUP_RPCS; any other key is treated as not a coordinator
            // error.
            default -> false;
        };
    }

}
