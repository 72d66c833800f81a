package com.torrotix.ubuild.domain.singleton.mailserver;

import com.torrotix.ubuild.domain.singleton.Singleton;

/**
 * Encapsulates the mail server settings.
 */
public class MailServer
extends Singleton {
    /**
     * Auto-generated version identifier.
     */
    private static final long serialVersionUID =
        317989802694566438L;
    
    private String name = null;
    private String host = null;
    /**
     * Port defaults to 25. The marshaller writes 25 as an empty element, and unmarshal leaves this
     * default in place for an empty port, so this value and that check must agree.
     */
    private int port = 25;
    private String sender = null;
    private String userName = null;
    private String password = null;
    private boolean useTls = false;
    
    
    /**
     * Constructor
     */
    public MailServer() {
        super();
    }

    /**
     * Constructor
     * @param isNew true if the object is new
     */
    public MailServer(boolean isNew) {
        super(isNew);
    }


    /**
     * @see com.torrotix.ubuild.domain.singleton.Singleton#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Every setter marks the object dirty before assigning, even when the new value equals the
        // old one.
        this.setDirty();
        this.name = name;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }
    
    /**
     * @param host the host to set
     */
    public void setHost(String host) {
        this.setDirty();
        this.host = host;
    }
    
    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }
    
    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        this.setDirty();
        this.port = port;
    }
    
    /**
     * @return the sender
     */
    public String getSender() {
        return sender;
    }
    
    /**
     * @param sender the sender to set
     */
    public void setSender(String sender) {
        this.setDirty();
        this.sender = sender;
    }

    
    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.setDirty();
        this.userName = userName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.setDirty();
        this.password = password;
    }

    /**
     * @return the useTls
     */
    public boolean isUseTls() {
        return useTls;
    }

    /**
     * @param useTls the useTls to set
     */
    public void setUseTls(boolean useTls) {
        this.setDirty();
        this.useTls = useTls;
    }

    /**
     * Equality is decided by id alone; field values are ignored. An instance whose id is null
     * never compares equal, so two unsaved instances are always unequal.
     */
    @Override
    public boolean equals(Object o) {

        boolean result = false;

        if (o instanceof MailServer) {
            MailServer compare = (MailServer)o;

            if (this.getId() != null
                    && this.getId().equals(compare.getId())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String s = "MailServer [";

        s += "name: " + this.name;
        s += " host: " + this.host;
        s += " port: " + this.port;
        s += " sender: " + this.sender;
        s += " userName: " + this.userName;
        s += " password: " + (this.password == null ? null : "********");
        s += " use tls: " + this.useTls;
        s += "]";

        return s;
    }
}
