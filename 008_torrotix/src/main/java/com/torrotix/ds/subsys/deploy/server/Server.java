/*
 * Persistent record of a remote server endpoint reached over a wss URI, holding its identifier,
 * display name, timestamps and two separate pinned-certificate slots, one for the server side and
 * one for the client side. The constructor assigns a fresh id and creation time, then passes the
 * URI through setUri, which checks scheme, host, port and path before storing it as an ASCII
 * string. getUri re-parses and re-checks that stored string on every read. Pin data lives in flat
 * columns and is exposed through two inner adapter classes that read and write this instance's
 * fields. A ghostedDate of zero marks a live record.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPin;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "ds_server")
public class Server extends SecuredAbstractEntity<UUID> implements HasLastModified {
    static String getDefaultName(ServerId serverId, URI serverUri) {
        String host = serverUri.getHost();
        int port = serverUri.getPort();
        return serverId + "@" + host + ":" + port;
    }

    private static final long serialVersionUID = 1L; 
    
    /**
     * Stored as character text through Hibernate's uuid-char type rather than as a binary UUID.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * Milliseconds from System.currentTimeMillis, set once in the constructor; modifiedDate is not
     * set there, so it stays 0 until setLastModified or setModifiedDate is called.
     */
    @Column(name = "created_date")
    @NotNull
    private long createdDate;

    @Column(name = "modified_date")
    @NotNull
    private long modifiedDate;

    /**
     * Zero means live. ServerFactory filters every read on ghostedDate = 0, and its deleteServer
     * stamps the current time here instead of removing the row.
     */
    @Column(name = "ghosted_date")
    @NotNull
    private long ghostedDate;

    @Column(name = "server_id")
    @NotNull
    private ServerId serverId;

    /**
     * Kept as a string. setUri is its only writer in this class and getUri its only reader, both
     * through the private accessors.
     */
    @Column(name = "server_uri")
    @NotNull
    private String serverUri;

    @Column(name = "server_cert")
    @Lob
    private String serverPinnedPublicKeyCertificate;

    @Column(name = "server_cert_modified_date")
    @NotNull
    private long serverPinnedPublicKeyCertificateModifiedDate;

    @Column(name = "server_pubkey_modified_date")
    @NotNull
    private long serverPinnedPublicKeyModifiedDate;

    @Column(name = "client_cert")
    @Lob
    private String clientPinnedPublicKeyCertificate;

    @Column(name = "client_cert_modified_date")
    @NotNull
    private long clientPinnedPublicKeyCertificateModifiedDate;

    @Column(name = "client_pubkey_modified_date")
    @NotNull
    private long clientPinnedPublicKeyModifiedDate;

    /*
     * Hibernate requires a no-args constructor.
     */
    Server() {
        super();
    }

    /**
     * Order matters: setUri runs before setName and throws IllegalArgumentException on a bad URI,
     * so no half-validated Server is returned. The ghosted and pin dates keep their default 0, so
     * a new server is live and has no pin dates.
     */
    public Server(String name,
            ServerId serverId,
            URI serverUri,
            SecurityResource resource) {
        super(resource);
        id = IDGenerator.createID();
        createdDate = System.currentTimeMillis();
        setServerId(serverId);
        setUri(serverUri);
        setName(name);
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Lets the HasLastModified contract read and write the modified_date column through
     * getModifiedDate and setModifiedDate.
     */
    @Override
    public long getLastModified() {
        return getModifiedDate();
    }

    @Override
    public void setLastModified(long lastModified) {
        setModifiedDate(lastModified);
    }

    public long getCreatedDate() {
        return createdDate;
    }

    void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getGhostedDate() {
        return ghostedDate;
    }

    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    public ServerId getServerId() {
        return serverId;
    }

    public void setServerId(ServerId serverId) {
        this.serverId = serverId;
    }

    /**
     * Builds a new URI from the stored string on every call and repeats setUri's checks, but
     * signals failure with RuntimeException instead of IllegalArgumentException. A row changed
     * without going through setUri therefore fails here on read rather than on load.
     */
    public URI getUri() {
        String uriString = getServerUri();
        try {
            final URI uri = new URI(uriString);
            final String scheme = uri.getScheme().toLowerCase(Locale.US);
            if (!scheme.equals("wss")) {
                throw new RuntimeException(String.format("invalid server URI: unsupported scheme: uri={%s}", uriString));
            }

            final String host = uri.getHost();
            if (host == null || host.isEmpty()) {
                throw new RuntimeException(String.format("invalid server URI: missing host: uri={%s}", uriString));
            }

            final int port = uri.getPort();
            if (port < 0) {
                throw new RuntimeException(String.format("invalid server URI: missing port: uri={%s}", uriString));
            }

            final String path = uri.getPath();
            if (path != null && !path.isEmpty() && !path.equals("/")) {
                throw new RuntimeException(String.format("invalid server URI: path is forbidden: uri={%s}", uriString));
            }
            return uri;
        }
        catch (URISyntaxException ex) {
            throw new RuntimeException(String.format("invalid server URI: syntax error: uri={%s}", uriString), ex);
        }
    }

    public void setUri(URI serverUri) {
        final String scheme = serverUri.getScheme();
        if (scheme == null || !scheme.toLowerCase(Locale.US).equals("wss")) {
            throw new IllegalArgumentException("URI scheme is not wss");
        }

        final String host = serverUri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("URI host is required");
        }

        final int port = serverUri.getPort();
        if (port < 0) {
            throw new IllegalArgumentException("URI port is required");
        }

        final String path = serverUri.getPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            throw new IllegalArgumentException("URI path is forbidden");
        }

        // toASCIIString percent-encodes any non-ASCII characters, so the column holds only ASCII.
        this.setServerUri(serverUri.toASCIIString());
    }

    /**
     * Each call returns a new stateless adapter bound to this Server; reads and writes through any
     * such adapter go straight to this entity's server_* fields.
     */
    public PublicKeyPin getServerPublicKeyPin() {
        final PublicKeyPin pin = new ServerPublicKeyPin();
        return pin;
    }

    public PublicKeyPin getClientPublicKeyPin() {
        final PublicKeyPin pin = new ClientPublicKeyPin();
        return pin;
    }

    /**
     * Package-private accessors for the pin columns; the inner pin classes reach the stored values
     * through them.
     */
    long getServerPinnedPublicKeyCertificateModifiedDate() {
        return serverPinnedPublicKeyCertificateModifiedDate;
    }

    void setServerPinnedPublicKeyCertificateModifiedDate(long v) {
        serverPinnedPublicKeyCertificateModifiedDate = v;
    }

    long getServerPinnedPublicKeyModifiedDate() {
        return serverPinnedPublicKeyModifiedDate;
    }

    void setServerPinnedPublicKeyModifiedDate(long v) {
        serverPinnedPublicKeyModifiedDate = v;
    }

    String getServerPinnedPublicKeyCertificate() {
        return serverPinnedPublicKeyCertificate;
    }

    void setServerPinnedPublicKeyCertificate(String certificate) {
        serverPinnedPublicKeyCertificate = certificate;
    }

    long getClientPinnedPublicKeyCertificateModifiedDate() {
        return clientPinnedPublicKeyCertificateModifiedDate;
    }

    void setClientPinnedPublicKeyCertificateModifiedDate(long v) {
        clientPinnedPublicKeyCertificateModifiedDate = v;
    }

    long getClientPinnedPublicKeyModifiedDate() {
        return clientPinnedPublicKeyModifiedDate;
    }

    void setClientPinnedPublicKeyModifiedDate(long v) {
        clientPinnedPublicKeyModifiedDate = v;
    }

    String getClientPinnedPublicKeyCertificate() {
        return clientPinnedPublicKeyCertificate;
    }

    void setClientPinnedPublicKeyCertificate(String certificate) {
        clientPinnedPublicKeyCertificate = certificate;
    }

    private String getServerUri() {
        return serverUri;
    }

    private void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }

    /**
     * Maps each PublicKeyPin operation one to one onto the client_* fields. As a non-static inner
     * class it needs an enclosing Server and is created only by getClientPublicKeyPin.
     */
    class ClientPublicKeyPin implements PublicKeyPin {
        @Override
        public String getPinnedPublicKeyCertificate() {
            return Server.this.getClientPinnedPublicKeyCertificate();
        }

        @Override
        public void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate) {
            Server.this.setClientPinnedPublicKeyCertificate(pinnedPublicKeyCertificate);
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            return Server.this.getClientPinnedPublicKeyModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyModifiedDate) {
            Server.this.setClientPinnedPublicKeyModifiedDate(pinnedPublicKeyModifiedDate);
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return Server.this.getClientPinnedPublicKeyCertificateModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateModifiedDate) {
            Server.this.setClientPinnedPublicKeyCertificateModifiedDate(pinnedPublicKeyCertificateModifiedDate);
        }
    }

    /**
     * Same mapping as ClientPublicKeyPin, but onto the server_* fields; it is created by
     * getServerPublicKeyPin.
     */
    class ServerPublicKeyPin implements PublicKeyPin {
        @Override
        public String getPinnedPublicKeyCertificate() {
            return Server.this.getServerPinnedPublicKeyCertificate();
        }

        @Override
        public void setPinnedPublicKeyCertificate(String pinnedPublicKeyCertificate) {
            Server.this.setServerPinnedPublicKeyCertificate(pinnedPublicKeyCertificate);
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            return Server.this.getServerPinnedPublicKeyModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyModifiedDate(long pinnedPublicKeyModifiedDate) {
            Server.this.setServerPinnedPublicKeyModifiedDate(pinnedPublicKeyModifiedDate);
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return Server.this.getServerPinnedPublicKeyCertificateModifiedDate();
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(long pinnedPublicKeyCertificateModifiedDate) {
            Server.this.setServerPinnedPublicKeyCertificateModifiedDate(pinnedPublicKeyCertificateModifiedDate);
        }
    }
}
