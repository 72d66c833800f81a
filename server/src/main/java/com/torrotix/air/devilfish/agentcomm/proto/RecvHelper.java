/*
 * Decodes incoming JSON messages for one Netty channel and logs each one at debug level. Each log
 * entry records the channel id, the local and remote addresses, the remote endpoint and a
 * shortened, escaped copy of the text. recvNoIdle only logs. recv deserializes through
 * ProtocolSerializer and logs in a finally block, so text that fails to decode is logged as well.
 * The remote endpoint id is looked up from the channel on demand and cached once it is found.
 */
package com.torrotix.air.devilfish.agentcomm.proto;

import com.torrotix.air.devilfish.agentcomm.ACLoggers;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.EndpointIdAttrs;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import org.apache.log4j.Logger;

public class RecvHelper {

    private static final Logger recv = ACLoggers.msg.recv;
    private static final Logger noidleRecv = ACLoggers.noidle.recv;

    private final Channel channel;
    private final ProtocolSerializer serializer;

    private EndpointId source;

    /**
     * Text longer than 131 characters keeps its first 64 and last 64 around "...", which makes
     * exactly 131: a 200-character input gives 64 + 3 + 64. Truncation runs before escaping, so
     * the result can still grow past 131. Characters 32 to 126 pass through; tab, CR and LF become
     * backslash escapes; anything else becomes a backslash, the letter u and four hex digits, so
     * character 127 becomes 007F after the u. A null text throws NullPointerException.
     */
    static String sanitize(String text) {
        //
        // keep the string reasonable size
        //
        if (text.length() > 131) {
            text = text.substring(0, 64) + "..." + text.substring(text.length() - 64);
        }

        //
        // only allow reasonble character values
        //
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 32) && (c < 127)) {
                b.append(c);
            }
            else if (c == '\t') {
                b.append("\\t");
            }
            else if (c == '\r') {
                b.append("\\r");
            }
            else if (c == '\n') {
                b.append("\\n");
            }
            else {
                b.append(String.format("\\u%04X", (int) c));
            }
        }

        return b.toString();
    }

    public static RecvHelper forChannel(Channel channel, ProtocolSerializer serializer) {
        return new RecvHelper(channel, serializer);
    }

    public static RecvHelper forContext(ChannelHandlerContext context, ProtocolSerializer serializer) {
        return new RecvHelper(context.channel(), serializer);
    }

    private RecvHelper(Channel channel, ProtocolSerializer serializer) {
        // getClass is called only to throw NullPointerException right away on a null argument.
        channel.getClass();
        serializer.getClass();

        this.channel = channel;
        this.serializer = serializer;
    }

    /**
     * Logs the raw text without parsing it; when debug is off it does nothing.
     */
    public void recvNoIdle(final String text) {
        if (noidleRecv.isDebugEnabled()) {
            noidleRecv.debug(String.format("Recv: ch=%s local=%s remote=%s src=%s msg={%s}",
                channel.id(),
                ACLoggers.formatSocketAddress(channel.localAddress()),
                ACLoggers.formatSocketAddress(channel.remoteAddress()),
                getSource(),
                sanitize(text)));
        }
    }

    public <T> T recv(Class<T> type, String json) throws MessageDeserializationException {
        if (serializer == null) {
            throw new RuntimeException("can only receive no idle messsages");
        }

        T msg = null;

        try {
            msg = serializer.deserialize(type, json);
        }
        finally {
            if (recv.isDebugEnabled()) {
                String mid = "<none>";
                if (msg instanceof HasMessageId) {
                    mid = ((HasMessageId) msg).getMessageId();
                }
                recv.debug(String.format("Recv: ch=%s local=%s remote=%s src=%s mid=%s msg={%s}",
                    channel.id(),
                    ACLoggers.formatSocketAddress(channel.localAddress()),
                    ACLoggers.formatSocketAddress(channel.remoteAddress()),
                    getSource(),
                    mid,
                    sanitize(json)));
            }
        }

        return msg;
    }

    /**
     * Caches the first non-null id; while the channel has none, every call looks again and returns
     * "<unknown>".
     */
    private String getSource() {
        EndpointId src = source;
        if (src == null) {
            source = src = EndpointIdAttrs.getRemoteId(channel);
            if (src == null) {
                return "<unknown>";
            }
        }
        return src.toString();
    }
}
