package com.mineza.reactor.nativekafka.virtualcluster.identity;

import java.util.regex.Pattern;

/**
 * Centralized naming scheme for shadow consumer groups and member instance IDs.
 * <p>
 * Both the shadow group id and the shadow instance id are the client's id with the
 * cluster-indexed suffix appended, so each backend cluster gets its own shadow id.
 */
public final class ShadowNamer {

    /** Shared suffix tail. Group and instance ids append the cluster-index digits directly. */
    public static final String SHADOW_GROUP_SUFFIX = "__shadow-c";

    /** Prefix the gateway uses for the synthetic member ids it assigns. */
    public static final String GATEWAY_VIRTUAL_MEMBER_ID_PREFIX = "gw-";

    /** Matches every id produced by {@link #groupId(String, int)}. */
    private static final Pattern SHADOW_GROUP_ID_PATTERN =
            Pattern.compile(".*" + Pattern.quote(SHADOW_GROUP_SUFFIX) + "\\d+");

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ShadowNamer() {}

    /** Per-cluster group id for a client group, e.g. {@code g1__shadow-c0}. */
    public static String groupId(String clientGroupId, int clusterIndex) {
        // Only a non-negative clusterIndex gives an id that isReservedGroupId and clientGroupId
        // recognise, because the pattern needs digits right after the suffix.
        return clientGroupId + SHADOW_GROUP_SUFFIX + clusterIndex;
    }

    /**
     * Per-cluster member instance id for a client instance, e.g.
     * {@code m1__shadow-c0}. {@code null} when the client has no static id.
     */
    public static String instanceId(String clientInstanceId, int clusterIndex) {
        // An empty id is treated like a missing one, so no instance id is ever just the bare
        // suffix.
        if (clientInstanceId == null || clientInstanceId.isEmpty()) {
            return null;
        }
        return clientInstanceId + SHADOW_GROUP_SUFFIX + clusterIndex;
    }

    /**
     * True when {@code groupId} is a gateway-generated shadow group id and therefore
     * reserved. Anchored to the suffix-then-cluster-digits grammar produced by
     * {@link #groupId(String, int)} — it is <em>not</em> a bare substring test.
     */
    public static boolean isReservedGroupId(String groupId) {
        // A null id counts as not reserved instead of failing in the matcher.
        return groupId != null && SHADOW_GROUP_ID_PATTERN.matcher(groupId).matches();
    }

    /**
     * Recovers the client group id from a shadow group id (inverse of
     * {@link #groupId(String, int)}): strips the cluster-indexed suffix, e.g.
     * {@code clientGroupId("g1__shadow-c1")} → {@code "g1"}. Returns {@code null}
     * when {@code shadowGroupId} is not a shadow id.
     */
    public static String clientGroupId(String shadowGroupId) {
        if (!isReservedGroupId(shadowGroupId)) {
            return null;
        }
        // This is the last occurrence, so a client id that itself contains the suffix survives.
        // For example, "a__shadow-c0__shadow-c1" becomes "a__shadow-c0".
        int idx = shadowGroupId.lastIndexOf(SHADOW_GROUP_SUFFIX);
        return shadowGroupId.substring(0, idx);
    }

}
