/*
 * Plugs into Netty's ProxyHandler: once connected to the proxy, the base class adds the HTTP
 * codec, sends the CONNECT request built here, and feeds each decoded response part to
 * handleResponse until it returns true, then removes the codec's halves. Status and headers come
 * in the response head and are kept in fields until the last part ends the exchange.
 */
package com.torrotix.air.agent.comm.proxy;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.proxy.ProxyConnectException;
import io.netty.handler.proxy.ProxyHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Tunnels through an HTTP proxy with CONNECT and, once through, fires a
 * {@link UCDProxyConnectionEvent} carrying the headers of the proxy's answer.
 */
public class UCDHttpProxyHandler extends ProxyHandler {

    /**
     * One codec per handler; the remove methods take out its encoder and decoder halves
     * separately, so no HTTP handling remains on the tunnelled bytes.
     */
    private final HttpClientCodec codec = new HttpClientCodec();
    private HttpResponseStatus status;
    private HttpHeaders responseHeaders;

    public UCDHttpProxyHandler(SocketAddress proxyAddress) {
        super(proxyAddress);
    }

    @Override
    public String protocol() {
        return "http";
    }

    @Override
    public String authScheme() {
        return "none";
    }

    @Override
    protected void addCodec(ChannelHandlerContext ctx) {
        // A null name lets Netty generate one; placing the codec just before this handler makes
        // decoded responses reach handleResponse.
        ctx.pipeline().addBefore(ctx.name(), null, codec);
    }

    @Override
    protected void removeEncoder(ChannelHandlerContext ctx) {
        codec.removeOutboundHandler();
    }

    @Override
    protected void removeDecoder(ChannelHandlerContext ctx) {
        codec.removeInboundHandler();
    }

    @Override
    protected Object newInitialMessage(ChannelHandlerContext ctx) {
        InetSocketAddress target = destinationAddress();
        // getHostString gives the name as given, with no lookup, so an unresolved target named
        // host with port 443 yields "host:443".
        String hostPort = target.getHostString() + ":" + target.getPort();
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, hostPort,
                Unpooled.EMPTY_BUFFER, false);
        // No Proxy-Authorization header is set, matching the "none" auth scheme above.
        request.headers().set(HttpHeaderNames.HOST, hostPort);
        return request;
    }

    @Override
    protected boolean handleResponse(ChannelHandlerContext ctx, Object response) throws Exception {
        // Only the response head carries status and headers; later content parts matter only as
        // the end marker.
        if (response instanceof HttpResponse) {
            status = ((HttpResponse) response).status();
            responseHeaders = ((HttpResponse) response).headers();
        }
        // A full response object is both an HttpResponse and a LastHttpContent, so a single
        // message can set the status and finish the exchange.
        boolean finished = response instanceof LastHttpContent;
        if (finished) {
            if (status == null) {
                throw new ProxyConnectException(exceptionMessage("missing response"));
            }
            // Any code other than 200, even another 2xx, fails the connect; the exception message
            // includes the status.
            if (status.code() != 200) {
                throw new ProxyConnectException(exceptionMessage("status: " + status));
            }
            // Fired on success before true is returned, so handlers further down see the proxy's
            // headers before the base class's own success handling runs.
            ctx.fireUserEventTriggered(new UCDProxyConnectionEvent(responseHeaders));
        }
        return finished;
    }
}
