// Stand-in for the gateway host's mapper of an endpoint's TLS options to the client's.
package io.gravitee.apim.common.mapper;

import io.gravitee.node.vertx.client.ssl.SslOptions;

public final class SslOptionsMapper {

    public static final SslOptionsMapper INSTANCE = new SslOptionsMapper();

    private SslOptionsMapper() {}

    public SslOptions map(io.gravitee.definition.model.v4.ssl.SslOptions source) {
        SslOptions target = new SslOptions();
        target.setTrustAll(source.isTrustAll());
        target.setHostnameVerifier(source.isHostnameVerifier());
        target.setTrustStorePath(source.getTrustStorePath());
        target.setTrustStorePassword(source.getTrustStorePassword());
        target.setTrustStoreType(source.getTrustStoreType());
        target.setKeyStorePath(source.getKeyStorePath());
        target.setKeyStorePassword(source.getKeyStorePassword());
        target.setKeyStoreType(source.getKeyStoreType());
        return target;
    }
}
