/*
 * A selection key that presents a Netty channel to NIO-style code. Its channel is a
 * NioBridgeSocketChannel built over the channel handler context, and provide queues incoming
 * frames for that channel's reads. It has no selector and reports no interest or ready operations,
 * so nothing here signals readiness.
 */
package com.mineza.reactor.nativekafka.internals.nio;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.netty.channel.ChannelHandlerContext;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;

import lombok.NonNull;

public class NioBridgeSelectionKey extends AbstractSelectionKey {

    private final NioBridgeSocketChannel nioBridgeSocketChannel;

    public NioBridgeSelectionKey(@NonNull final ChannelHandlerContext channelHandlerContext) {
        this.nioBridgeSocketChannel = new NioBridgeSocketChannel(channelHandlerContext);
    }

    public void provide(@NonNull final KafkaFrame msg) {
        nioBridgeSocketChannel.provide(msg);
    }

    @Override
    public SelectableChannel channel() {
        return nioBridgeSocketChannel;
    }

    @Override
    public Selector selector() {
        return null;
    }

    @Override
    public int interestOps() {
        return 0;
    }

    @Override
    public SelectionKey interestOps(int ops) {
        // The requested ops are ignored and null is returned instead of this key.
        return null;
    }

    @Override
    public int readyOps() {
        return 0;
    }
}
