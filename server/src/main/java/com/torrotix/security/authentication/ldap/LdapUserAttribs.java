package com.torrotix.security.authentication.ldap;

/**
 * A user's name, email, phone and IM id as read from the directory.
 */
public class LdapUserAttribs {

    private String name;
    private String email;
    private String phone;
    private String imId;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }
}
