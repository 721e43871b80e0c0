/*
 * A Socket that carries only a Netty channel's local and remote addresses plus an open/closed
 * flag, giving the socket view of NioBridgeSocketChannel without opening a connection.
 */
package com.mineza.reactor.nativekafka.internals.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

class NioBridgeSocket extends Socket {

    private final InetSocketAddress localAddress;
    private final InetSocketAddress remoteAddress;
    /**
     * isConnected is true until close sets this flag; close changes nothing else.
     */
    private boolean closed = false;

    public NioBridgeSocket(final InetSocketAddress localAddress, final InetSocketAddress remoteAddress) {
        this.localAddress = localAddress;
        this.remoteAddress = remoteAddress;
    }

    @Override
    public boolean isConnected() {
        return !closed;
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
    }

    @Override
    public InetAddress getInetAddress() {
        return remoteAddress.getAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return localAddress.getAddress();
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public int getPort() {
        return remoteAddress.getPort();
    }
}
