/*
 * Holds the settings for one SMTP mail server: host, port, sender address, login name, password
 * and a TLS flag. The constructor sets them once, and the getters read them back. The constructor
 * fails with a NotificationException, wrapping the AddressException, if InternetAddress cannot
 * parse the host or the sender, and it assigns no field in that case.
 */
package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailServer {
	private static final long serialVersionUID=317989802694566438L;
	private String host;
	private int port=25;
	private String sender;
	private String userName;
	private String password;
	private boolean useTls=false;
	
	public MailServer(String host, int port, String sender, String userName, String password, boolean useTls) throws NotificationException {
		try {
			// The host goes through the email address parser only so that text the parser rejects
			// is refused.
			new InternetAddress(host);
		}
		catch (AddressException e) {
			throw new NotificationException("Invalid host address", e);
		}
		
		try {
			new InternetAddress(sender);
		}
		catch (AddressException e) {
			throw new NotificationException("Invalid sender email address", e);
		}
		
		this.host=host;
		this.port=port;
		this.sender=sender;
		this.userName=userName;
		this.password=password;
		this.useTls=useTls;
	}
    
    public String getHost() {
        return this.host;
    }
    
    public int getPort() {
    	return this.port;
    }
    
    public String getSender() {
    	return this.sender;
    }
    
    public String getUserName() {
    	return this.userName;
    }
    
    public String getPassword() {
    	return this.password;
    }
    
    public boolean isUseTls() {
    	return useTls;
    }
    
    public String toString() {
		// Each field goes through String.valueOf, so an unset field shows as "null". The password
		// shows only as asterisks, or as null when none was given.
		String s="MailServer [";
        s+=" host: "+String.valueOf(host);
        s+=" port: "+String.valueOf(port);
        s+=" sender: "+String.valueOf(sender);
        s+=" userName: "+String.valueOf(userName);
        s+=" password: "+(password == null ? null : "********");
        s+=" use tls: "+String.valueOf(useTls);
        s+="]";
        return s;
    }
}
