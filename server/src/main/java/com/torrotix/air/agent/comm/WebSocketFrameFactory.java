/*
 * Builds the first frame an agent sends after the WebSocket handshake: an AgentInitMessage that
 * combines identity values fixed at construction with host data read on each call from the
 * PlatformHelper and the connection's local address. createAgentInitMessageFrame fills the
 * message, adds relay info only when a relay id is given, logs it, and serializes it to JSON
 * inside a TextWebSocketFrame. The private helpers turn the local SocketAddress into an IP string,
 * a port and a hardware address. They fall back to an empty string or zero when the address is not
 * an InetSocketAddress or has no resolved InetAddress.
 */
package com.torrotix.air.agent.comm;

import com.torrotix.air.devilfish.PlatformHelper;
import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentInitMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.AgentRelayInfo;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

import org.apache.log4j.Logger;

public class WebSocketFrameFactory {
    private static final Logger log = Logger.getLogger(WebSocketFrameFactory.class);

    private final AgentId agentId;
    private final String name;
    private final String version;
    private final File agentHome;
    private final File workDir;
    private final AgentProperties properties;
    private final long invocationTime;
    private final UUID invocationId;
    private final AgentFeatures features;
    private final PlatformHelper platformHelper;
    private final ProtocolSerializer serializer;

    public WebSocketFrameFactory(
            AgentId agentId,
            String name,
            String version,
            AgentProperties properties,
            UUID invocationId,
            long invocationTime,
            File agentHome,
            File workDir,
            AgentFeatures features,
            PlatformHelper platformHelper,
            ProtocolSerializer serializer) {
        // Each getClass call throws NullPointerException on a null argument, so a missing
        // dependency fails at construction rather than when the first frame is built;
        // invocationTime is a primitive and needs no check.
        agentId.getClass();
        name.getClass();
        version.getClass();
        properties.getClass();
        invocationId.getClass();
        agentHome.getClass();
        workDir.getClass();
        features.getClass();
        platformHelper.getClass();
        serializer.getClass();

        this.agentId = agentId;
        this.name = name;
        this.version = version;
        this.properties = properties;
        this.invocationId = invocationId;
        this.invocationTime = invocationTime;
        this.agentHome = agentHome;
        this.workDir = workDir;
        this.features = features;
        this.platformHelper = platformHelper;
        this.serializer = serializer;
    }

    /**
     * Called with the channel's local address, and relayId may be null. The property cookie,
     * fingerprint, host name and pid are read fresh on each call, while the id, name, version,
     * invocation data, directories and features stay as they were set at construction.
     */
    public TextWebSocketFrame createAgentInitMessageFrame(SocketAddress localAddress, RelayId relayId) {
        AgentInitMessage msg = new AgentInitMessage();
        msg.setId(agentId);
        msg.setName(name);
        msg.setVersion(version);
        msg.setPropertyCookie(properties.getPropertyCookie());
        msg.setInvocationId(invocationId);
        msg.setInvocationTime(invocationTime);
        msg.setHardwareFingerprint(platformHelper.getNetworkHardwareFingerprint());
        msg.setIp(getIp(localAddress));
        msg.setPort(getPort(localAddress));
        msg.setHostName(platformHelper.getSystemHostName());
        msg.setHardwareAddress(getHardwareAddress(localAddress));
        msg.setAgentHome(agentHome.getAbsolutePath());
        msg.setWorkDir(workDir.getAbsolutePath());
        msg.setPid(platformHelper.getPid());
        msg.setFeatures(features);

        // Without a relay id the message carries no relay info at all, so the log line below
        // prints relay=null.
        if (relayId != null) {
            AgentRelayInfo info = new AgentRelayInfo();
            info.setRelayId(relayId);
            msg.setRelayInfo(info);
        }

        log.info(String.format("Sending agent info: id=%s ver=%s invid=%s invt=%d hwfp=%s ip=%s port=%d hwaddr=%s dir=[%s] pid=%d features=%s relay=%s",
                msg.getId(), msg.getVersion(), msg.getInvocationId(), msg.getInvocationTime(), msg.getHardwareFingerprint(), msg.getIp(),
                msg.getPort(), msg.getHardwareAddress(), msg.getAgentHome(), msg.getPid(), msg.getFeatures(), msg.getRelayInfo()));

        // The serializer's JSON string becomes the frame text, so the server receives the message
        // as a text frame rather than a binary one.
        String json = serializer.serialize(msg);
        return new TextWebSocketFrame(json);
    }

    private String getIp(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null) {
                return ip.getHostAddress();
            }
        }

        return "";
    }

    /**
     * Port 0 means the address is not an InetSocketAddress; an unresolved InetSocketAddress still
     * reports its port.
     */
    private int getPort(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            return ((InetSocketAddress) addr).getPort();
        }

        return 0;
    }

    /**
     * Resolves the address with the same rules as getIp, so the MAC lookup happens only when there
     * is a concrete InetAddress to pass to the platform helper.
     */
    private String getHardwareAddress(SocketAddress addr) {
        if (addr instanceof InetSocketAddress) {
            InetAddress ip = ((InetSocketAddress) addr).getAddress();
            if (ip != null) {
                return platformHelper.getMacForIp(ip);
            }
        }

        return "";
    }
}
