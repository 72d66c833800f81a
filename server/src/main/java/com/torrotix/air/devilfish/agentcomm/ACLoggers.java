package com.torrotix.air.devilfish.agentcomm;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * The loggers of agent communication traffic, one per kind and direction, so each can be turned
 * on alone: <code>agentcomm.msg.send</code>, <code>agentcomm.noidle.recv</code>,
 * <code>agentcomm.time.msg.send</code> ...
 */
public final class ACLoggers {

    public static final class msg {
        public static final Logger send = Logger.getLogger("agentcomm.msg.send");
        public static final Logger recv = Logger.getLogger("agentcomm.msg.recv");
    }

    public static final class noidle {
        public static final Logger send = Logger.getLogger("agentcomm.noidle.send");
        public static final Logger recv = Logger.getLogger("agentcomm.noidle.recv");
    }

    public static final class time {
        public static final class msg {
            public static final Logger send = Logger.getLogger("agentcomm.time.msg.send");
        }

        public static final class noidle {
            public static final Logger send = Logger.getLogger("agentcomm.time.noidle.send");
        }
    }

    /**
     * @return "host:port" of an internet address, else the address's own text
     */
    public static String formatSocketAddress(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            return inet.getHostString() + ":" + inet.getPort();
        }
        return String.valueOf(address);
    }

    private ACLoggers() {
    }
}
