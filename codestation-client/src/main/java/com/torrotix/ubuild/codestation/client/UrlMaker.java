package com.torrotix.ubuild.codestation.client;

/**
 * Turns the address of a server as users give it into the base of its REST interface.
 */
class UrlMaker {
    private static final String REST_PATH = "/rest2";

    /**
     * "http://host:8080", "http://host:8080/" and "http://host:8080/rest2/" all give
     * "http://host:8080/rest2".
     */
    String makeCodestationBaseUrl(String url) {
        String result = url.trim().replaceAll("/+$", "");
        if (!result.endsWith(REST_PATH)) {
            result += REST_PATH;
        }
        return result;
    }
}
