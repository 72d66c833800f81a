package com.torrotix.ubuild.preflight.model;

import com.torrotix.integration.origami.commons.util.Check;

import java.net.MalformedURLException;
import java.net.URL;

public class UBuildUrl {
   /**
    * Set once in the constructor; after normalization its port is never -1 and its path is never
    * blank.
    */
   private final URL url;


   /**
    * Blank text fails Check.nonBlank before parsing; every other rejection arrives as
    * UBuildUrlSyntaxException, from the parse or from validateAndNormalizeUrl.
    */
   public UBuildUrl(String urlText) throws UBuildUrlSyntaxException {
      Check.nonBlank(urlText, "urlText");

      URL url;
      try {
         url = new URL(urlText);
      }
      catch (MalformedURLException e) {
         String message = e.getMessage();
         // Some MalformedURLExceptions carry no message, so it is left out rather than printed as
         // "null".
         if (message == null) {
            throw new UBuildUrlSyntaxException("Invalid ubuild URL: " + urlText, e);
         }
         else {
            throw new UBuildUrlSyntaxException("Invalid ubuild URL: " + message + ": " + urlText, e);
         }
      }

      this.url = validateAndNormalizeUrl(url);
   }

   @Override
   public boolean equals(Object obj) {
      boolean result = false;

      if (obj instanceof UBuildUrl) {
         UBuildUrl rhs = (UBuildUrl) obj;
         // java.net.URL equality compares hosts and may resolve host names.
         result = this.url.equals(rhs.url);
      }

      return result;
   }

   @Override
   public int hashCode() {
      return this.url.hashCode();
   }

   @Override
   public String toString() {
      return this.url.toString();
   }

   public String getProtocol() {
      return this.url.getProtocol();
   }

   public String getHost() {
      return this.url.getHost();
   }

   public int getPort() {
      return this.url.getPort();
   }

   public String getPath() {
      return this.url.getPath();
   }

   public String appendPath(String path) {
      Check.nonNull(path, "path");

      String currentPath = getPath();
      // Trim slashes on both sides so exactly one slash joins them: path "/ub/" plus "/rest" gives
      // "/ub/rest", and root "/" plus "rest" gives "/rest".
      currentPath = currentPath.replaceAll("/+$", "");
      path = path.replaceAll("^/+", "");

      // An empty path argument still adds the joining slash, so "/ub" becomes "/ub/".
      String newPath = currentPath + "/" + path;
      try {
         // The stored port is always explicit, so the returned string keeps ":80" or ":443" even
         // when the input text had no port.
         return new URL(getProtocol(), getHost(), getPort(), newPath).toExternalForm();
      }
      catch (MalformedURLException e) {
         throw new RuntimeException("Failed to update path", e);
      }
   }

   /**
    * Returns either the parsed URL or one rebuilt with a default port, a "/" path, or both.
    */
   private URL validateAndNormalizeUrl(URL url) throws UBuildUrlSyntaxException {
      // rebuilding the URL below drops anchor, query and user info, so check the original
      URL originalUrl = url;

      String protocol = url.getProtocol();
      if (!"http".equals(protocol) && !"https".equals(protocol)) {
         throw new UBuildUrlSyntaxException("Only \"http\" and \"https\" protocols supported");
      }

      String host = url.getHost();
      if (host == null || host.trim().length() == 0) {
         throw new UBuildUrlSyntaxException("A host is required");
      }

      int port = url.getPort();
      if (port == -1) {
         if ("http".equals(protocol)) {
            port = 80;
         }
         else {
            port = 443;
         }
         try {
            url = new URL(protocol, host, port, url.getFile());
         }
         catch (MalformedURLException e) {
            throw new RuntimeException("Failed to update port", e);
         }
      }
      // Runs after the default is filled in, so only an explicit port of 0 or above 65535 is
      // rejected here.
      if (port <= 0 || port > 65535) {
         throw new UBuildUrlSyntaxException("Invalid port number");
      }

      String path = url.getPath();
      if (path.trim().length() == 0) {
         try {
            url = new URL(protocol, host, port, "/");
         }
         catch (MalformedURLException e) {
            throw new RuntimeException("Failed to update path", e);
         }
      }

      // These three checks read originalUrl because the rebuilds above would already have dropped
      // these parts.
      if (originalUrl.getRef() != null) {
         throw new UBuildUrlSyntaxException("Anchors are not permitted");
      }

      if (originalUrl.getQuery() != null) {
         throw new UBuildUrlSyntaxException("Query parameters are not permitted");
      }

      if (originalUrl.getUserInfo() != null) {
         throw new UBuildUrlSyntaxException("User info is not permitted");
      }

      return url;
   }

   public static class UBuildUrlSyntaxException extends SyntaxException {
      private static final long serialVersionUID = 1L;

      public UBuildUrlSyntaxException() {
         super();
      }

      public UBuildUrlSyntaxException(String message, Throwable cause) {
         super(message, cause);
      }

      public UBuildUrlSyntaxException(String message) {
         super(message);
      }

      public UBuildUrlSyntaxException(Throwable cause) {
         super(cause);
      }
   }
}
