/*
 * Stores the cipher and client information registered for a channel in two fields. Each register
 * call replaces the previous value. Either getter returns null until its value is registered, and
 * again after close.
 */
package com.mineza.reactor.nativekafka.utils;

import org.apache.kafka.common.network.CipherInformation;
import org.apache.kafka.common.network.ChannelMetadataRegistry;
import org.apache.kafka.common.network.ClientInformation;

/**
 * Holds the cipher and client information that Kafka's channel machinery registers for one channel.
 */
public class DefaultChannelMetadataRegistry implements ChannelMetadataRegistry {

    private CipherInformation cipherInformation;
    private ClientInformation clientInformation;

    @Override
    public void registerCipherInformation(CipherInformation cipherInformation) {
        this.cipherInformation = cipherInformation;
    }

    @Override
    public CipherInformation cipherInformation() {
        return cipherInformation;
    }

    @Override
    public void registerClientInformation(ClientInformation clientInformation) {
        this.clientInformation = clientInformation;
    }

    @Override
    public ClientInformation clientInformation() {
        return clientInformation;
    }

    /**
     * After close, both getters return null, as they did before anything was registered.
     */
    @Override
    public void close() {
        this.cipherInformation = null;
        this.clientInformation = null;
    }
}
