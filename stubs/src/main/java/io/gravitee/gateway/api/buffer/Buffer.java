// Stand-in for the gateway host's body buffer: immutable bytes.
package io.gravitee.gateway.api.buffer;

import java.nio.charset.StandardCharsets;

/**
 * Immutable here and lacks the host buffer's append methods.
 */
public final class Buffer {

    private final byte[] bytes;

    private Buffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Buffer buffer(String value) {
        return new Buffer(value.getBytes(StandardCharsets.UTF_8));
    }

    public static Buffer buffer(byte[] bytes) {
        return new Buffer(bytes.clone());
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public int length() {
        return bytes.length;
    }

    public io.netty.buffer.ByteBuf getNativeBuffer() {
        return io.netty.buffer.Unpooled.wrappedBuffer(bytes);
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
