/*
 * Holds the names of the four directory attributes from which a user's name, email, phone and IM
 * id are read. Each key starts null and keeps whatever its setter was last given.
 */
package com.torrotix.security.authentication.ldap;

/**
 * The names of the directory attributes that hold a user's name, email, phone and IM id.
 */
public class LdapUserAttribKeys {

    /**
     * Nothing here checks, trims or defaults a key, so a key that was never set stays null.
     */
    private String nameKey;
    private String emailKey;
    private String phoneKey;
    private String imKey;

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getEmailKey() {
        return emailKey;
    }

    public void setEmailKey(String emailKey) {
        this.emailKey = emailKey;
    }

    public String getPhoneKey() {
        return phoneKey;
    }

    public void setPhoneKey(String phoneKey) {
        this.phoneKey = phoneKey;
    }

    public String getImKey() {
        return imKey;
    }

    public void setImKey(String imKey) {
        this.imKey = imKey;
    }
}
