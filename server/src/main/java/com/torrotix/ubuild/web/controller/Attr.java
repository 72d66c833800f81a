package com.torrotix.ubuild.web.controller;

/**
 * A named value that a response puts into the request or the session.
 */
public class Attr {

    private final String name;
    private final Object value;

    public Attr(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
