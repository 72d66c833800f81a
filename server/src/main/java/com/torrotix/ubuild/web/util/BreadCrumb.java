package com.torrotix.ubuild.web.util;

import java.io.Serializable;

/**
 * One step of a breadcrumb trail: a label and the URL it links to (empty or null for no link).
 */
public class BreadCrumb implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String url;

    public BreadCrumb(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
