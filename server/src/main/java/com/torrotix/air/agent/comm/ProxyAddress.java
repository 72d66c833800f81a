package com.torrotix.air.agent.comm;

import java.net.InetSocketAddress;

/**
 * The address of an HTTP proxy on the way to the server; equal by host and port.
 */
public class ProxyAddress {

    private final InetSocketAddress address;

    public ProxyAddress(InetSocketAddress address) {
        if (address == null) {
            throw new NullPointerException("address");
        }
        this.address = address;
    }

    public String getHost() {
        return address.getHostString();
    }

    public int getPort() {
        return address.getPort();
    }

    /**
     * @return the address with its host name looked up now
     */
    public InetSocketAddress getResolvedInetSocketAddress() {
        return new InetSocketAddress(getHost(), getPort());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProxyAddress && getHost().equals(((ProxyAddress) o).getHost())
                && getPort() == ((ProxyAddress) o).getPort();
    }

    @Override
    public int hashCode() {
        return getHost().hashCode() * 31 + getPort();
    }

    @Override
    public String toString() {
        return getHost() + ":" + getPort();
    }
}
