package com.torrotix.air.net.jms;

import com.torrotix.air.net.SocketFactoryStrategy;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

import org.apache.activemq.transport.tcp.TcpTransportFactory;

/**
 * The broker's TCP transport over the sockets of a {@link SocketFactoryStrategy}; registered for
 * {@link SocketFactoryStrategy#TRANSPORT_SCHEME} when the strategy starts.
 */
public class SocketFactoryStrategyTransportFactory extends TcpTransportFactory {

    private final SocketFactoryStrategy strategy;

    public SocketFactoryStrategyTransportFactory(SocketFactoryStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    protected SocketFactory createSocketFactory() {
        return strategy.getSocketFactory();
    }

    @Override
    protected ServerSocketFactory createServerSocketFactory() {
        return strategy.getServerSocketFactory();
    }
}
