// Stand-in for the gateway host's registry of certificate store loaders (type only: the stand-in TCP server reads its stores from the environment).
package io.gravitee.node.api.certificate;

public interface KeyStoreLoaderFactoryRegistry<O> {}
