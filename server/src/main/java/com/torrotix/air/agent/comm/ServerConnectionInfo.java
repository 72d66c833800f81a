/*
 * Keeps the possible routes to the server, one for each combination of WebSocket URI and proxy,
 * and picks the route the next connection uses. getPath returns the preferred route while one is
 * set, and otherwise the next route in rotation. Connection code calls pathIsGood and pathIsBad to
 * set and clear the preferred route. Preference changes for proxied routes are reported to
 * registered ProxyStatusListeners while this object's lock is held, and that lock guards all route
 * state.
 */
package com.torrotix.air.agent.comm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ServerConnectionInfo {

    private static final Logger log = Logger.getLogger(ServerConnectionInfo.class);

    /**
     * Callbacks run on the thread that changed the preferred path while it holds the
     * ServerConnectionInfo lock, so a listener that blocks also delays getPath.
     */
    public static interface ProxyStatusListener {
        public void proxyIsGood(ProxyStatusEvent evt);
        public void proxyIsBad(ProxyStatusEvent evt);
    }

    public static class ProxyStatusEvent {
        private final ServerConnectionInfo source;
        private final ProxyAddress proxy;

        public ProxyStatusEvent(ServerConnectionInfo source, ProxyAddress proxy) {
            if (source == null) {
                throw new NullPointerException("source");
            }
            if (proxy == null) {
                throw new NullPointerException("proxy");
            }

            this.source = source;
            this.proxy = proxy;
        }

        public ServerConnectionInfo getSource() {
            return source;
        }

        public ProxyAddress getProxy() {
            return proxy;
        }

    }

    /**
     * Copy-on-write, so listeners can be added without the lock while a notification loop
     * iterates.
     */
    private final List<ProxyStatusListener> proxyStatusListeners;

    /**
     * Fixed after construction and shuffled once. nextPath indexes the next route in rotation;
     * goodPath, when set, is returned by getPath instead.
     */
    private final List<ServerConnectionPath> pathList;
    private int nextPath;
    private ServerConnectionPath goodPath;

    public ServerConnectionInfo(final List<URI> wsUriList, List<ProxyAddress> proxyList) {
        if (wsUriList == null) {
            throw new NullPointerException("wsUriList");
        }
        if (proxyList == null) {
            throw new NullPointerException("proxyList");
        }
        if (wsUriList.isEmpty()) {
            throw new IllegalArgumentException("need at least one URI");
        }

        final List<ServerConnectionPath> pathList = new ArrayList<ServerConnectionPath>();

        for (URI wsUri : wsUriList) {
            final URI httpUri;
            try {
                // Convert "wss:" to "https:".
                httpUri = new URI("https", wsUri.getRawSchemeSpecificPart(), null);
            }
            catch (URISyntaxException e) {
                throw new RuntimeException(
                    "cannot construct API URI from WS URI: " + wsUri.toString(), e);
            }

            if (proxyList.isEmpty()) {
                pathList.add(new ServerConnectionPath(wsUri, httpUri, null));
            }
            else {
                for (ProxyAddress proxy : proxyList) {
                    if (proxy == null) {
                        throw new NullPointerException("proxyList has a null element");
                    }
                    pathList.add(new ServerConnectionPath(wsUri, httpUri, proxy));
                }
            }
        }

        // After shuffling, the first route tried varies between instances instead of always being
        // the first URI with the first proxy.
        Collections.shuffle(pathList);

        this.pathList = pathList;
        this.proxyStatusListeners = new CopyOnWriteArrayList<ProxyStatusListener>();
    }

    /**
     * The route taken from the rotation is at once marked preferred through pathIsGood, so later
     * calls keep returning it until pathIsBad clears it; only then does the rotation move on.
     * Example with three paths: the first call returns path 0 and prefers it, and after
     * pathIsBad(path 0) the next call returns path 1.
     */
    public synchronized ServerConnectionPath getPath() {
        if (this.goodPath != null) {
            // We have a path that worked last time.  Use that.
            return this.goodPath;
        }

        // Alternate between all paths.
        ServerConnectionPath path = this.pathList.get(this.nextPath);

        // Wraps to zero past the end, so with three paths the index runs 0, 1, 2, 0.
        this.nextPath ++;
        if (this.nextPath >= this.pathList.size()) {
            this.nextPath = 0;
        }

        pathIsGood(path);

        return path;
    }

    /**
     * Each of these three accessors calls getPath separately, so a demotion between calls can make
     * them describe different routes.
     */
    public URI getWebsocketURI() {
        return getPath().getWebSocketURI();
    }

    public ProxyAddress getProxy() {
        return getPath().getProxy();
    }

    public URI getHttpURI() {
        return getPath().getHttpURI();
    }

    public void addProxyStatusListener(final ProxyStatusListener listener) {
        this.proxyStatusListeners.add(listener);
    }

    /**
     * Comparisons are by identity, since ServerConnectionPath does not override equals. A path
     * from another list, or the path already preferred, changes nothing and sends no event.
     */
    public synchronized void pathIsGood(final ServerConnectionPath pathGood) {
        if (pathGood == null) {
            // Ignore.
            return;
        }

        if (this.goodPath == pathGood) {
            // No change.
            return;
        }

        if (!this.pathList.contains(pathGood)) {
            // Ignore.
            return;
        }

        this.goodPath = pathGood;
        log.info("Set preferred path: " + pathGood);

        notifyProxyStatusListenersProxyIsGood(pathGood.getProxy());
    }

    /**
     * Only the currently preferred path can be demoted; a failure reported for any other path is
     * ignored, so a stale failure from an earlier route cannot clear a newer preference.
     */
    public synchronized void pathIsBad(final ServerConnectionPath pathBad, Throwable cause) {
        if (pathBad == null) {
            // Ignore.
            return;
        }

        if (this.goodPath != pathBad) {
            // No change;
            return;
        }

        if (!this.pathList.contains(pathBad)) {
            // Ignore.
            return;
        }

        this.goodPath = null;
        log.info("Unset preferred path: " + pathBad);

        // The placeholder cause is created only for debug logging; with debug off, a null cause
        // stays null.
        if (log.isDebugEnabled()) {
            if (cause == null) {
                cause = new Exception("no cause provided");
            }
            log.debug("Path demotion reason: " + cause.getMessage(), cause);
        }

        if (this.pathList.get(this.nextPath) == pathBad) {
            if (this.nextPath >= this.pathList.size()) {
                this.nextPath = 0;
            }
        }

        notifyProxyStatusListenersProxyIsBad(pathBad.getProxy(), cause);
    }

    /**
     * Direct routes have a null proxy and send no event; one event object is shared by all
     * listeners.
     */
    private void notifyProxyStatusListenersProxyIsGood(final ProxyAddress proxy) {
        assert Thread.holdsLock(this);

        if (proxy == null) {
            return;
        }

        if (this.proxyStatusListeners.isEmpty()) {
            return;
        }

        final ProxyStatusEvent evt = new ProxyStatusEvent(this, proxy);

        for (ProxyStatusListener listener : this.proxyStatusListeners) {
            listener.proxyIsGood(evt);
        }
    }

    private void notifyProxyStatusListenersProxyIsBad(final ProxyAddress proxy, Throwable cause) {
        assert Thread.holdsLock(this);

        if (proxy == null) {
            return;
        }

        if (this.proxyStatusListeners.isEmpty()) {
            return;
        }

        final ProxyStatusEvent evt = new ProxyStatusEvent(this, proxy);

        for (ProxyStatusListener listener : this.proxyStatusListeners) {
            listener.proxyIsBad(evt);
        }
    }

}
