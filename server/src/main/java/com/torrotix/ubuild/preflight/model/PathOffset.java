package com.torrotix.ubuild.preflight.model;

/**
 * The directory, relative to a working directory, that path patterns start from; empty for the
 * working directory itself. Separators are normalized to '/'.
 */
public final class PathOffset {
    private final String path;

    public PathOffset(String path) {
        String p = path == null ? "" : path.trim().replace('\\', '/');
        while (p.startsWith("./")) {
            p = p.substring(2);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        this.path = ".".equals(p) ? "" : p;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
