package com.mineza.reactor.nativekafka.endpoint;

import io.gravitee.definition.model.cluster.ReactableCluster;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Reads an optional {@code getBackendMetadataMaxAge()} getter from a gateway {@link ReactableCluster}
 * reflectively. When the cluster class has no such getter, the lookup simply yields "no override".
 * Lookups are cached per cluster class.
 */
final class ClusterBackendMetadataMaxAge {

    private static final Logger log = NodeLoggerFactory.getLogger(ClusterBackendMetadataMaxAge.class);

    private ClusterBackendMetadataMaxAge() {}

    /**
     * ClassValue computes the lookup once per runtime class and keeps empty results too, so a
     * class without the getter is never looked up again. Only a getter accessible from this class
     * and returning boxed Integer matches; one returning int is not found.
     */
    private static final ClassValue<Optional<MethodHandle>> GETTERS = new ClassValue<>() {
        @Override
        protected Optional<MethodHandle> computeValue(Class<?> type) {
            try {
                return Optional.of(MethodHandles.lookup().findVirtual(type, "getBackendMetadataMaxAge", MethodType.methodType(Integer.class)));
            } catch (NoSuchMethodException | IllegalAccessException e) {
                return Optional.empty();
            }
        }
    };

    /**
     * @return the cluster's {@code getBackendMetadataMaxAge()} value, or {@code null} when the getter is
     *         absent or unreadable.
     */
    static Integer of(ReactableCluster cluster) {
        // The cluster must be non-null. The lookup is keyed by its runtime class, not by
        // ReactableCluster.
        Optional<MethodHandle> getter = GETTERS.get(cluster.getClass());
        if (getter.isEmpty()) {
            return null;
        }
        try {
            // If the getter itself throws, the failure is logged and treated the same as an absent
            // getter.
            return (Integer) getter.get().invoke(cluster);
        } catch (Throwable t) {
            log.warn("Unable to read the backend metadata max age of cluster {}: {}", cluster.getCrossId(), t.toString());
            return null;
        }
    }
}
