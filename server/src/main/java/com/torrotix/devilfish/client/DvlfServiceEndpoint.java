package com.torrotix.devilfish.client;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Provides direct data access to a DevilFish service endpoint.
 */
public class DvlfServiceEndpoint implements ServiceEndpoint {
    
    private static final long serialVersionUID = 5779514502815196186L;
    
    private final String host;
    private final int port;
    private final String scheme;
    
    private final String path;
    
    /**
     * Null until resolveSocketAddress runs; it is not transient, so it is serialized with the
     * other fields.
     */
    private InetSocketAddress socketAddress;
    
    /**
     * Can change through setEndpointId, and equals and hashCode depend on it, so it must not
     * change while the instance is a key in a hash-based collection.
     */
    private String endpointId;

    /**
     * Parses an endpoint of the form scheme://host:port[/path].
     * @param endpoint String
     */
    public DvlfServiceEndpoint(String endpoint) {
        int schStartInd = 0;
        // Input without "://" leaves this at -1, and the scheme substring below then throws
        // StringIndexOutOfBoundsException; a non-numeric port makes parseInt throw
        // NumberFormatException.
        int schEndInd   = endpoint.indexOf("://", schStartInd);
        
        int hostStartInd = schEndInd;
        // Starting one past the "://" colon skips it, so this finds the colon before the port.
        int hostEndInd   = endpoint.indexOf(":", hostStartInd + 1);
        
        int portStartInd = hostEndInd;
        int portEndInd   = endpoint.indexOf("/", portStartInd + 1);
        
        
        String scheme = endpoint.substring(schStartInd, schEndInd);
        
        // The +3 skips the "://" itself.
        String host = endpoint.substring(hostStartInd + 3, hostEndInd);
        
        String portStr = null;
        if (portEndInd < 0) {
            portStr = endpoint.substring(portStartInd + 1);
        }
        else {
            portStr = endpoint.substring(portStartInd + 1, portEndInd);
        }
        this.port = Integer.parseInt(portStr);
        
        String path;
        if (portEndInd > 0) {
            path = endpoint.substring(portEndInd + 1);
        }
        else {
            // Empty rather than null, matching the part-based constructors, so an endpoint parsed
            // without a path equals one built from the same host and port.
            path = "";
        }
        
        this.host = host;
        this.scheme = scheme;
        this.path = path;
    }
    
    /**
     * Use this constructor for known Service endpoints.
     * @param host String
     * @param port int
     * @param scheme String
     */
    public DvlfServiceEndpoint(String scheme, String host, int port) {
        this(scheme, host, port, null);
    }
    
    /**
     * Use this constructor for known Service endpoints.
     * @param host String
     * @param port int
     * @param scheme String
     * @param endpointId String
     */
    public DvlfServiceEndpoint(String scheme, String host, int port, String endpointId) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        // Empty path, as the parsing constructor gives when no path follows the port.
        this.path = "";
        this.endpointId = endpointId;
    }
    
    /**
     * Use this constructor for known Service endpoints.
     * @param host String
     * @param port int
     * @param scheme String
     * @param endpointId String
     * @param path String
     */
    public DvlfServiceEndpoint(String scheme, String host, int port, String endpointId, String path) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.path = path;
        this.endpointId = endpointId;
    }

    /**
     * Use this constructor for known Service endpoints.
     * @param address InetAddress
     * @param port int
     * @param scheme String
     */
    public DvlfServiceEndpoint(String scheme, InetAddress address, int port) {
        // The host is stored as the address's IP text rather than a name, and the endpoint id
        // stays null.
        this.host = address.getHostAddress();
        this.port = port;
        this.scheme = scheme;
        this.path = "";
    }

    /**
     * Use this constructor for known Service endpoints.
     * @param address InetSocketAddress
     * @param scheme String
     */
    public DvlfServiceEndpoint(String scheme, InetSocketAddress address) {
        this(scheme, address.getAddress(), address.getPort());
    }

    /**
     * Returns null when the host could not be resolved, because the unresolved InetSocketAddress
     * then has no InetAddress.
     */
    public InetAddress getAddress() {
        InetSocketAddress socketAddress = getSocketAddress();
        if (socketAddress == null) {
            return null;
        }
        return socketAddress.getAddress();
    }
    
    public InetSocketAddress getSocketAddress() {
        // The first call resolves the host name, which may do a DNS lookup; later calls reuse the
        // cached address.
        resolveSocketAddress();
        return socketAddress;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the scheme
     */
    public String getScheme() {
        return scheme;
    }

    public String getPath() {
        return path;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String toString() {
        String result = getScheme()
                        + "://"
                        + getHost()
                        + ":"
                        + getPort();
        String path = getPath();
        if (path != null && path.length() > 0) {
            result += "/" + path;
        }
        String endpointId = getEndpointId();
        if (endpointId != null) {
            result += " (endpointId=" + endpointId + ")";
        }
        return result;
    }

    public boolean equals(Object obj) {
        return obj instanceof DvlfServiceEndpoint && equals((DvlfServiceEndpoint) obj);
    }

    public boolean equals(DvlfServiceEndpoint rhs) {
        boolean result = false;

        if (rhs == null) {
            result = false;
        }
        else {
            String endpointId = getEndpointId();
            String rhsEndpointId = rhs.getEndpointId();
            if (endpointId != null) {
                result = endpointId.equals(rhsEndpointId);
            }
            else {
                String host = getHost();
                int port = getPort();
                String path = getPath();

                String rhsHost = rhs.getHost();
                int rhsPort = rhs.getPort();
                String rhsPath = rhs.getPath();

                result = rhsEndpointId == null
                        && (host == null?rhsHost == null:host.equals(rhsHost))
                        && port == rhsPort
                        && (path == null?rhsPath == null:path.equals(rhsPath));
            }
        }

        return result;
    }
    
    /**
     * Follows the same two branches as equals, so equal endpoints hash alike. With an id, only the
     * id's hash is mixed in; otherwise host, port and path are, and each step multiplies the
     * running value by 3229.
     */
    public int hashCode() {
        int result = 275604509;
        
        if (endpointId == null) {
            result = 3229 * result + ((host != null) ? host.hashCode() : 0);
            result = 3229 * result + port;
            result = 3229 * result + ((path != null) ? path.hashCode() : 0);
        }
        else {
            result = 3229 * result + endpointId.hashCode();
        }
        
        return result;
    }
    
    private void resolveSocketAddress() {
        if (socketAddress == null) {
            // InetSocketAddress resolves the name here and yields an unresolved address if the
            // lookup fails, but a null host or a port outside 0 to 65535 throws
            // IllegalArgumentException.
            socketAddress = new InetSocketAddress(host, port);
        }
    }
    

    private void writeObject(ObjectOutputStream out) throws IOException {
        resolveSocketAddress();
        // Resolving first puts the socket address into the serialized form.
        out.defaultWriteObject();
    }

    private Object readResolve() throws ObjectStreamException {
        DvlfServiceEndpoint result = this;
        
        int port = 0;
        String host = null;
        // Acts only when a socket address was deserialized and either the port field is 0 or the
        // host field is null; each local stays 0 or null unless its own field was missing.
        if (socketAddress != null && this.port == 0) {
            port = socketAddress.getPort();
        }
        if (socketAddress != null && this.host == null) {
            InetAddress address = socketAddress.getAddress();
            if (address == null) {
                // An unresolved address has no InetAddress, so its host name string is used
                // instead.
                host = socketAddress.getHostName();
            }
            else {
                host = address.getHostAddress();
            }
        }
        
        if (port != 0 || host != null) {
            // The replacement keeps scheme, endpointId and path, takes host and port from the
            // locals above, and reuses the deserialized socket address so it is not resolved
            // again.
            result = new DvlfServiceEndpoint(scheme, host, port, endpointId, path);
            result.socketAddress = socketAddress;
        }
        
        
        return result;
    }
}
