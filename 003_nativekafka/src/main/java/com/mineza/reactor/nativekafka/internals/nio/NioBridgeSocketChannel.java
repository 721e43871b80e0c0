/*
 * A SocketChannel over a Netty channel handler context. Reads take bytes from a queue of frame
 * buffers that provide fills, and writes go straight to the context through writeAndFlush.
 * Connecting, binding and options are stubs: the channel always reports itself connected, accepts
 * any option and answers getOption with zero or false. After shutdownInput, reads return end of
 * stream; after shutdownOutput, writes send nothing and report zero bytes.
 */
package com.mineza.reactor.nativekafka.internals.nio;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

class NioBridgeSocketChannel extends SocketChannel {

    private final ChannelHandlerContext channelHandlerContext;
    private final NioBridgeSocket nioBridgeSocket;

    /**
     * Frame buffers in arrival order; the head may be only partly consumed between reads. The
     * queue is concurrent, so provide and read can be called from different threads.
     */
    private final Queue<ByteBuf> pending = new ConcurrentLinkedQueue<>();

    private boolean inputShutdown = false;
    private boolean outputShutdown = false;

    public NioBridgeSocketChannel(final ChannelHandlerContext channelHandlerContext) {
        // No selector provider backs this channel.
        super(null);
        this.channelHandlerContext = channelHandlerContext;
        this.nioBridgeSocket =
            new NioBridgeSocket(
                (InetSocketAddress) channelHandlerContext.channel().localAddress(),
                (InetSocketAddress) channelHandlerContext.channel().remoteAddress()
            );
    }

    public void provide(KafkaFrame msg) {
        // The buffer from msg.all() is queued as is; reads consume its readable bytes.
        pending.add(msg.all());
    }

    @Override
    public SocketChannel bind(SocketAddress local) throws IOException {
        return this;
    }

    @Override
    public <T> SocketChannel setOption(SocketOption<T> name, T value) throws IOException {
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        // Integer-typed options read as 0 and every other option as false, whatever setOption was
        // given.
        Class<T> type = name.type();

        if (type == Integer.class) {
            return (T) Integer.valueOf(0);
        } else {
            return (T) Boolean.FALSE;
        }
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return Collections.emptySet();
    }

    @Override
    public SocketChannel shutdownInput() {
        inputShutdown = true;
        return this;
    }

    @Override
    public SocketChannel shutdownOutput() {
        outputShutdown = true;
        return this;
    }

    @Override
    public Socket socket() {
        return nioBridgeSocket;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isConnectionPending() {
        return false;
    }

    @Override
    public boolean connect(SocketAddress remote) throws IOException {
        return true;
    }

    @Override
    public boolean finishConnect() {
        // True until the bridge socket is closed.
        return socket().isConnected();
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return nioBridgeSocket.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress() {
        return nioBridgeSocket.getLocalSocketAddress();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Returns -1 for end of stream once input is shut down, even with frames still queued.
        if (inputShutdown) return -1;

        ByteBuf pendingBytes = pending.peek();

        // 0 means nothing is queued yet, not end of stream.
        if (pendingBytes == null) return 0;

        int bytesRead;

        int writableBytes = dst.remaining();
        int readableBytes = pendingBytes.readableBytes();

        // The frame is larger than dst: dst is filled and the rest stays at the head of the queue
        // for the next read. For example, 100 readable bytes and 40 free bytes read 40 and leave
        // 60.
        if (readableBytes > writableBytes) {
            pendingBytes.readBytes(dst);
            bytesRead = writableBytes;
        } else {
            // The frame fits: all of it is copied, its reader index is advanced and it leaves the
            // queue, so one call never spans two frames. For example, 60 readable bytes and 100
            // free bytes read 60.
            dst.put(pendingBytes.nioBuffer());
            pendingBytes.skipBytes(readableBytes);
            bytesRead = readableBytes;
            pending.poll();
        }

        return bytesRead;
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        int bytesRead = 0;

        // Fills the buffers in order and stops at the first read that returns 0 or -1. A -1 is
        // added into the total, so a shut-down input returns -1 when length is positive.
        for (int i = offset; i < offset + length; i++) {
            int read = read(dsts[i]);
            bytesRead += read;
            if (read <= 0) {
                break;
            }
        }

        return bytesRead;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // After shutdownOutput nothing is sent and 0 is reported.
        if (outputShutdown) return 0;

        // Counted before wrapping, because Unpooled.wrappedBuffer shares src's content instead of
        // copying it.
        int bytesWritten = src.remaining();
        channelHandlerContext.writeAndFlush(Unpooled.wrappedBuffer(src));
        return bytesWritten;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        if (outputShutdown) return 0;

        ByteBuf buffer = null;
        int bytesWritten = 0;

        // Each step wraps the previous buffer's NIO view together with the next source, so one
        // writeAndFlush sends all sources in order. For example, sources with 10 and 20 remaining
        // bytes report 30.
        for (int i = offset; i < offset + length; i++) {
            if (buffer == null) {
                buffer = Unpooled.wrappedBuffer(srcs[i]);
            } else {
                buffer = Unpooled.wrappedBuffer(buffer.nioBuffer(), srcs[i]);
            }
            bytesWritten += srcs[i].remaining();
        }

        channelHandlerContext.writeAndFlush(buffer);
        return bytesWritten;
    }

    @Override
    protected void implCloseSelectableChannel() {}

    @Override
    protected void implConfigureBlocking(boolean block) {}
}
