package com.mineza.reactor.nativekafka.internals.rewrite;

import com.mineza.reactor.nativekafka.context.KafkaConnectionContextInternal;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.requests.DescribeQuorumResponse;
import org.apache.kafka.common.requests.RequestHeader;
import org.slf4j.Logger;

/**
 * Rewrites the {@code DESCRIBE_QUORUM} response.
 *
 * <p>The host of every listener of every quorum node is replaced with a deterministic, non-resolvable
 * hostname derived from a hash of the original host, so that the backend quorum addresses are not exposed.</p>
 *
 * <p>No error code nor ids (leader, node, directory...) are impacted.</p>
 */
public class DescribeQuorumResponseFrameRewriter extends AbstractResponseFrameRewriter<DescribeQuorumResponse> {

    private static final Logger log = NodeLoggerFactory.getLogger(DescribeQuorumResponseFrameRewriter.class);

    private static final String OBFUSCATED_HOST_PREFIX = "quorum-";
    private static final String OBFUSCATED_HOST_SUFFIX = ".invalid";
    /**
     * Six bytes of the digest give 12 hex characters, for example "quorum-" followed by 12 hex
     * digits and ".invalid". A different length changes every alias.
     */
    private static final int HASH_BYTES = 6;

    public DescribeQuorumResponseFrameRewriter(KafkaConnectionContextInternal kafkaConnectionContextInternal) {
        super(kafkaConnectionContextInternal);
    }

    @Override
    protected boolean appliesTo(RequestHeader requestHeader) {
        return requestHeader.apiKey() == ApiKeys.DESCRIBE_QUORUM;
    }

    /**
     * Only listener hosts change; ports, listener names and all ids stay as the backend sent them.
     */
    @Override
    protected void rewrite(DescribeQuorumResponse response) {
        response
            .data()
            .nodes()
            .forEach(node ->
                node
                    .listeners()
                    .forEach(listener -> {
                        kafkaConnectionContextInternal
                            .withLogger(log)
                            .debug("[DESCRIBE_QUORUM_RESPONSE] Obfuscating listener '{}' of node {}", listener.name(), node.nodeId());
                        // The same backend host yields the same alias on every node, so listeners
                        // that share a host remain recognisable as shared.
                        listener.setHost(obfuscateHost(listener.host()));
                    })
            );
    }

    /**
     * Replaces a host with a deterministic, non-resolvable hostname: the same input always yields
     * the same output. Null or empty hosts are returned unchanged.
     */
    static String obfuscateHost(String host) {
        // Null and empty hosts have nothing to hide and are returned unchanged.
        if (host == null || host.isEmpty()) {
            return host;
        }
        try {
            // UTF-8 is fixed so the alias does not depend on the platform charset. ".invalid" is a
            // reserved top-level domain that never resolves.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(host.getBytes(StandardCharsets.UTF_8));
            return OBFUSCATED_HOST_PREFIX + HexFormat.of().formatHex(digest, 0, HASH_BYTES) + OBFUSCATED_HOST_SUFFIX;
        } catch (NoSuchAlgorithmException nsae) {
            // SHA-256 is part of any Java implementation
            throw new IllegalStateException(nsae);
        }
    }
}
