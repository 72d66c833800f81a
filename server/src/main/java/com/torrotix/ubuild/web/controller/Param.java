package com.torrotix.ubuild.web.controller;

/**
 * A named parameter that a redirect adds to its URL.
 */
public class Param {

    private final String name;
    private final String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
