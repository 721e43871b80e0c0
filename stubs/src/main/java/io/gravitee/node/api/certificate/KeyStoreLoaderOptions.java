// Stand-in for the gateway host's options of a certificate store loader (type only).
package io.gravitee.node.api.certificate;

public interface KeyStoreLoaderOptions {}
