/*
 * Sends messages as WebSocket text frames on one Netty channel and runs the actual work on that
 * channel's event loop. Each send takes a fresh id from a generator stored as a channel attribute,
 * so every SendHelper made for the same channel draws from one counter. A NoIdleMessage builds its
 * own frame; any other message is serialized to JSON and encoded as UTF-8. Debug loggers record
 * the outgoing text and, separately, the time each write took. Failed writes fire the exception
 * through the pipeline and close the channel.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;
import com.torrotix.air.devilfish.agentcomm.NoIdleMessage;
import com.torrotix.commons.util.IO;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.nio.CharBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class SendHelper {

    private static final Logger send = ACLoggers.msg.send;
    private static final Logger noidleSend = ACLoggers.noidle.send;
    private static final Logger msgTime = ACLoggers.time.msg.send;
    private static final Logger noidleTime = ACLoggers.time.noidle.send;

    /**
     * AttributeKey.valueOf returns the same key for the same name, so all helpers find the same
     * generator on a given channel.
     */
    private static final AttributeKey<MessageIdGenerator> SendHelperMessageIdGenerator = AttributeKey.valueOf("SendHelperMessageIdGenerator");

    private final ProtocolSerializer serializer;
    private final Channel channel;
    private final MessageIdGenerator idGenerator;
    /**
     * Either the channel itself or a handler context; with a context, Netty starts the write at
     * that handler's place in the pipeline instead of the tail.
     */
    private final ChannelOutboundInvoker invoker;
    private EndpointId destination;

    public static SendHelper forChannel(Channel channel, ProtocolSerializer serializer) {
        return new SendHelper(channel, channel, serializer);
    }

    public static SendHelper forContext(ChannelHandlerContext context, ProtocolSerializer serializer) {
        return new SendHelper(context.channel(), context, serializer);
    }

    private SendHelper(Channel channel, ChannelOutboundInvoker invoker, ProtocolSerializer serializer) {
        serializer.getClass();
        channel.getClass();
        invoker.getClass();

        this.channel = channel;
        this.invoker = invoker;
        this.serializer = serializer;

        // setIfAbsent returns the value that was already stored, so if another helper stored a
        // generator first, that one is used and ids stay unique on the channel.
        Attribute<MessageIdGenerator> attr = channel.attr(SendHelperMessageIdGenerator);
        MessageIdGenerator gen = attr.get();
        if (gen == null) {
            gen = new MessageIdGenerator(channel.id());
            MessageIdGenerator g = attr.setIfAbsent(gen);
            if (g != null) {
                gen = g;
            }
        }
        idGenerator = gen;
    }

    public void send(final Object msg) {
        // Running on the event loop keeps id assignment, setMessageId and the write in order on
        // the channel's thread; from any other thread the send is queued and this method returns
        // before it runs.
        if (channel.eventLoop().inEventLoop()) {
            send0(msg);
        }
        else {
            channel.eventLoop().execute(new Runnable() {
                @Override
                public void run() {
                    send0(msg);
                }
            });
        }
    }

    private void send0(Object msg) {
        // On an inactive channel the message is dropped with no error and no id is taken.
        if (channel.isActive()) {
            // An id is taken even when the message cannot carry it, because the send and timing
            // logs use it.
            final String messageId = newMessageId();
            if (msg instanceof HasMessageId) {
                ((HasMessageId) msg).setMessageId(messageId);
            }

            //noinspection ConstantConditions
            String text = null;

            final TextWebSocketFrame frame;
            final Logger sendLogger;
            final Logger timeLogger;
            if (msg instanceof NoIdleMessage) {
                frame = ((NoIdleMessage) msg).toFrame();
                sendLogger = noidleSend;
                timeLogger = noidleTime;
            }
            else {
                if (serializer == null) {
                    throw new RuntimeException("can only send no idle messsages");
                }

                text = serializer.serialize(msg);

                // The frame takes ownership of the buffer from encodeString, and the write
                // releases it.
                frame = new TextWebSocketFrame(encodeString(text));
                sendLogger = send;
                timeLogger = msgTime;
            }

            if (sendLogger.isDebugEnabled()) {
                if (text == null) {
                    text = frame.text();
                }
                sendLogger.debug(String.format("Send: ch=%s local=%s remote=%s dest=%s mid=%s msg={%s}",
                    channel.id(),
                    ACLoggers.formatSocketAddress(channel.localAddress()),
                    ACLoggers.formatSocketAddress(channel.remoteAddress()),
                    getDestination(),
                    messageId,
                    RecvHelper.sanitize(text)));
            }

            // The listener records its start time when it is built, just before writeAndFlush, so
            // the logged duration covers queueing and flushing.
            SendTimeListener timingListener = null;
            if (timeLogger.isDebugEnabled()) {
                timingListener = new SendTimeListener(timeLogger, getDestination(), messageId);
            }

            ChannelFuture future = invoker.writeAndFlush(frame);
            if (timingListener != null) {
                future.addListener(timingListener);
            }
            // FIRE_EXCEPTION_ON_FAILURE passes the failure cause into the pipeline and
            // CLOSE_ON_FAILURE then closes the channel; the timing listener is added first, so it
            // still logs success=false.
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            future.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }
    }

    /**
     * Same caching as on the receive side: the first non-null remote id is kept, and "<unknown>"
     * is returned until one exists.
     */
    private String getDestination() {
        EndpointId dst = destination;
        if (dst == null) {
            destination = dst = EndpointIdAttrs.getRemoteId(channel);
            if (dst == null) {
                return "<unknown>";
            }
        }
        return dst.toString();
    }

    private String newMessageId() {
        return idGenerator.newId();
    }

    /**
     * Null or empty text maps to the shared empty buffer; otherwise the bytes come from the
     * channel's allocator as UTF-8.
     */
    private ByteBuf encodeString(String text) {
        if ((text == null) || text.isEmpty()) {
            return Unpooled.EMPTY_BUFFER;
        }

        return ByteBufUtil.encodeString(channel.alloc(), CharBuffer.wrap(text), IO.utf8());
    }

    /**
     * Ids are the channel's short text, a colon, then a counter that starts at 1, so successive
     * sends read "<short>:1", "<short>:2". AtomicLong keeps the numbers distinct when helpers on
     * several threads share one generator.
     */
    private static final class MessageIdGenerator {
        private final String channelId;
        private final AtomicLong counter;

        MessageIdGenerator(ChannelId channelId) {
            channelId.getClass();
            this.channelId = channelId.asShortText() + ":";
            this.counter = new AtomicLong();
        }

        String newId() {
            return channelId + counter.incrementAndGet();
        }
    }

    /**
     * Logs the write duration in seconds to nine decimals: 1,500,000 ns becomes 0.001500000.
     * destination holds the string from getDestination, which may be "<unknown>".
     */
    private static final class SendTimeListener implements ChannelFutureListener {
        private final Logger timeLogger;
        private final Object destination;
        private final String messageId;
        private final long start;

        SendTimeListener(Logger timeLogger, Object destination, String messageId) {
            timeLogger.getClass();
            destination.getClass();
            messageId.getClass();

            this.timeLogger = timeLogger;
            this.destination = destination;
            this.messageId = messageId;
            start = System.nanoTime();
        }

        @Override
        public void operationComplete(ChannelFuture future) {
            long end = System.nanoTime();
            // Checked again because the log level may change between the write and its completion.
            if (timeLogger.isDebugEnabled()) {
                double duration = ((double) (end - start)) / 1e9;
                boolean success = future.isSuccess();
                Channel ch = future.channel();

                timeLogger.debug(String.format("Send time: ch=%s local=%s remote=%s dest=%s mid=%s duration=%.9f success=%s",
                    ch.id(), ACLoggers.formatSocketAddress(ch.localAddress()), ACLoggers.formatSocketAddress(ch.remoteAddress()),
                    destination, messageId, duration, success));
            }
        }
    }
}
