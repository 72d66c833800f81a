/*
 * Splits a slash-separated path string at its last '/' into a head and a tail, returned together
 * in a small read-only pair.
 */
package com.torrotix.integration.origami.commons.path;

public class PathUtils {

    public static class HeadAndTail {
        private String head;
        private String tail;
        HeadAndTail(String head, String tail) {
            this.head = head;
            this.tail = tail;
        }
        public String getHead() {
            return head;
        }
        public String getTail() {
            return tail;
        }
    }

    public static HeadAndTail splitIntoHeadAndTail(String path) {
        HeadAndTail result = null;

        // split at the last path separator
        int separatorIndex = path.lastIndexOf('/');

        // Example: "a/b/c" gives head "a/b" and tail "c", and "a/" gives tail "". The path must
        // contain a '/', because an index of -1 makes substring throw.
        String head = path.substring(0, separatorIndex);
        String tail = path.substring(separatorIndex + 1);
        result = new HeadAndTail(head, tail);

        return result;
    }

    private PathUtils() {}
}
