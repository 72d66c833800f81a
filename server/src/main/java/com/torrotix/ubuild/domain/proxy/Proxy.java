package com.torrotix.ubuild.domain.proxy;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Named;

/**
 * An HTTP proxy server that outgoing connections (such as to remote Maven repositories) go
 * through. Fields stay package-private so ProxyDaoSql can inject them by name.
 */
public class Proxy extends AbstractPersistent implements Named {

    private static final long serialVersionUID = 1L;

    String name = null;
    String description = null;
    String host = null;
    int port = 0;
    String username = null;
    String password = null;

    public Proxy() {
        super();
    }

    /**
     * Used by ProxyDaoSql.restore with false, for objects read from the database.
     */
    Proxy(boolean isNew) {
        super(isNew);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String newName) {
        if (!ObjectUtil.isEqual(name, newName)) {
            name = newName;
            setDirty();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String newDescription) {
        if (!ObjectUtil.isEqual(description, newDescription)) {
            description = newDescription;
            setDirty();
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String newHost) {
        if (!ObjectUtil.isEqual(host, newHost)) {
            host = newHost;
            setDirty();
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int newPort) {
        if (port != newPort) {
            port = newPort;
            setDirty();
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String newUsername) {
        if (!ObjectUtil.isEqual(username, newUsername)) {
            username = newUsername;
            setDirty();
        }
    }

    /**
     * @return the password in plain text; ProxyDaoSql stores it encrypted
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String newPassword) {
        if (!ObjectUtil.isEqual(password, newPassword)) {
            password = newPassword;
            setDirty();
        }
    }
}
