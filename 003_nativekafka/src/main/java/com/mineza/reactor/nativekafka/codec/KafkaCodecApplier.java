package com.mineza.reactor.nativekafka.codec;

import com.mineza.reactor.nativekafka.internals.KafkaFrame;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Puts the Kafka wire codec on a socket's Netty pipeline, in front of the Vert.x handler: inbound bytes are cut into
 * whole frames, each with its 4-byte size prefix kept (KafkaFrameImpl skips it), and the NIO buffers that Kafka's
 * SASL machinery writes through the NIO bridge are turned into Netty buffers.
 */
public final class KafkaCodecApplier {

    /** The name Vert.x gives its own handler on a socket's pipeline. */
    private static final String VERTX_HANDLER = "handler";

    /** Largest frame accepted, as Kafka's default socket.request.max.bytes (100 MiB). */
    static final int MAX_FRAME_LENGTH = 100 * 1024 * 1024;

    private KafkaCodecApplier() {}

    public static void applyForServer(ChannelPipeline pipeline) {
        apply(pipeline);
    }

    public static void applyForClient(ChannelPipeline pipeline) {
        apply(pipeline);
    }

    private static void apply(ChannelPipeline pipeline) {
        pipeline.addBefore(VERTX_HANDLER, "kafka-frame-decoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, KafkaFrame.LENGTH_FIELD_SIZE, 0, 0));
        pipeline.addBefore(VERTX_HANDLER, "kafka-nio-encoder", new NioBufferEncoder());
    }

    private static final class NioBufferEncoder extends MessageToMessageEncoder<ByteBuffer> {

        @Override
        protected void encode(ChannelHandlerContext ctx, ByteBuffer msg, List<Object> out) {
            out.add(Unpooled.wrappedBuffer(msg));
        }
    }
}
