/*
 * Holds the one stored set of XMPP connection settings: name, host, port, domain, user name,
 * password and a used flag. Each setter marks the object dirty before assigning, even when the
 * value is unchanged, so any set call makes it dirty. After a store, postStore sends a distributed
 * event typed XMPPSettingsStored through the distributed event service. A failure to send it is
 * logged and not rethrown. Two instances are equal only when both carry the same non-null id.
 */
package com.torrotix.ubuild.domain.singleton.im.xmpp;

import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.singleton.Singleton;
import com.torrotix.ubuild.services.distributedevents.DistributedEventServiceFactory;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class XmppSettings extends Singleton
implements LifecycleStoreRestore {

    /*
     * Class Data
     */
    private static final long serialVersionUID = 317989802694566438L;
    /**
     * Used only by postStore, to report a failed event send.
     */
    private static final Logger log = Logger.getLogger(XmppSettings.class);

    /**
     * Put in the distributedEventType field of the JSON event that postStore sends.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "XMPPSettingsStored";

    /*
     * Instance Data
     */
    private String name = null;
    /**
     * XmppSettingsXMLMarshaller injects these fields by their Java names as strings, so renaming a
     * field means changing that string there too. Host and port keep these defaults unless a
     * setter or the marshaller overwrites them.
     */
    private String host = "jabber.org";
    private int port = 5222;
    private String domain = null;
    private String userName = null;
    private String password = null;
    /**
     * Injected by the name isUsed, while the XML element is called used.
     */
    private boolean isUsed = false;

    public XmppSettings() {
        super();
    }
    
    
    /** 
     * @param isNew whether the object is new
     */
    public XmppSettings(boolean isNew) {
        super(isNew);
    }
    
    
    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // setDirty runs before the assignment and without comparing values, unlike Cleanup's
        // setter, which marks dirty only on an actual change.
        setDirty();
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
        setDirty();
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
        setDirty();
        this.port = port;
    }


    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    
    /**
     * @param domain the domain to set
     */
    public void setDomain(String domain) {
        setDirty();
        this.domain = domain;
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
        setDirty();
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
        setDirty();
        this.password = password;
    }


    @Override
    public boolean equals(Object o) {
        boolean result = false;
        
        if (o instanceof XmppSettings) {
            XmppSettings compare = (XmppSettings)o;
            // With a null id the result is false even for the same object, since only a non-null
            // id can match.
            if (getId() != null && getId().equals(compare.getId())) {
                result = true;
            }
        }
        return result;
    }

    public boolean getUsed() {
        return this.isUsed;
    }


    public void setUsed(boolean used) {
        setDirty();
        this.isUsed = used;
    }


    @Override
    public String toString() {
        String s = "XmppSettings [";
        s += "name: " + String.valueOf(name);
        s += " host: " + String.valueOf(host);
        s += " port: " + String.valueOf(port);
        s += " userName: " + String.valueOf(userName);
        // A set password is shown as ****, so the string can be logged without revealing the
        // value.
        s += " password: " + (password == null ? "null" : "****");
        s += " used: " + String.valueOf(isUsed);
        s += "]";
        return s;
    }


    /**
     * Nothing needs doing after a restore.
     */
    @Override
    public void postRestore() {
    }


    @Override
    public void postStore() {
        try {
            JSONObject json = new JSONObject();
            // The event JSON carries only two keys, event_type_name set to DistributedEvent and
            // distributedEventType; no setting values are included.
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", DISTRIBUTED_EVENT_TYPE_STORED);
            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        }
        catch (Exception e) {
            // Any exception, including one raised while obtaining the event service, is logged and
            // swallowed, so postStore always returns normally.
            log.error("Unable to send event for XmppSettings change.");
        }
    }


    @Override
    public void preStore() {
        // No op
    }

}
