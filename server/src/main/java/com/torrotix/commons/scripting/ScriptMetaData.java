package com.torrotix.commons.scripting;

import java.io.Serializable;

/**
 * A stored script: its text and the language it is written in (a BSF language name such as
 * "beanshell", "groovy" or "javascript").
 */
public class ScriptMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String language;
    private String body;

    public ScriptMetaData() {
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return body;
    }
}
