package com.torrotix.codestation2.client.cache;

import java.io.IOException;

/**
 * The local cache holds no project info for the project and workflow.
 */
public class ProjectInfoNotCachedException extends IOException {

    private static final long serialVersionUID = 1L;

    public ProjectInfoNotCachedException(String message) {
        super(message);
    }
}
