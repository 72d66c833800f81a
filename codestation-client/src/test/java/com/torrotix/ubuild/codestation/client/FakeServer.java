/*
 * Stands in for the build server over an embedded JDK HttpServer on a free localhost port, sending
 * every path under /rest2 to handle. handle strips the prefix, checks the Authorization header,
 * then matches "METHOD path" against a fixed table of canned JSON, XML and text answers. Any call
 * it does not match gets 404 with no body. Uploads are recorded in the public fields staged (entry
 * path to bytes) and committed (the commit body), which tests read after the client returns.
 * Subclasses may override handle to answer differently.
 */
package com.torrotix.ubuild.codestation.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.FileTransferCodec;
import com.torrotix.vfs.common.Hash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers as the build server's REST interface and file service would for one build life: 7, of
 * project 1 and process 2, whose repository R holds "dist/a.txt" (hello) and whose set "dist" is
 * published from the folder "build". It records what is staged and committed, and answers 401
 * to requests without the credentials u/p.
 */
public class FakeServer implements HttpHandler {
    public static final byte[] CONTENT = "hello".getBytes(StandardCharsets.UTF_8);
    public final Map<String, byte[]> staged = new HashMap<String, byte[]>();
    public String committed;
    private final HttpServer server;

    public FakeServer() throws IOException {
        // Port 0 lets the system pick a free port, so callers must get the address from url()
        // after construction.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/rest2", this);
        server.start();
    }

    public String url() {
        // The URL carries no /rest2 path; clients add it, or the caller appends it.
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        // substring(6) removes "/rest2", which is six characters, so "/rest2/build-lives/7"
        // becomes the call "GET /build-lives/7".
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(6);
        byte[] body = IO.read(exchange.getRequestBody());
        String answer = null;
        // The SHA-256 of CONTENT is listed in change set C1, and a files request must name it to
        // be served.
        String hash = Hash.hashForInputStream(new ByteArrayInputStream(CONTENT), "SHA-256").toString();
        // The header must equal this one fixed value exactly; a missing header or any other value
        // gets 401 with no body.
        if (!"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        // Build life 7 is the only one known, so any other id falls through to 404.
        if (call.equals("GET /build-lives/7")) {
            answer = "{\"id\":\"7\",\"projectId\":\"1\",\"buildConfigId\":\"2\","
                    + "\"properties\":[{\"name\":\"codestation.repo.id\",\"value\":\"R\"}]}";
        }
        else if (call.equals("GET /build-lives/7/dependencies-xml")) {
            // One dependency, on build life 7 of project 1 and process 2 in repository R, delivers
            // set dist into directory lib.
            answer = "<project><name>app</name><dependencies><dependency><project><name>lib</name>"
                    + "<project-id>1</project-id><process>build</process><process-id>2</process-id>"
                    + "<repository-id>R</repository-id></project><criteria><build-life-id>7</build-life-id>"
                    + "</criteria><delivery><artifact-set>dist</artifact-set><directory>lib</directory>"
                    + "</delivery></dependency></dependencies></project>";
        }
        else if (call.equals("GET /build-lives/7/artifact-configs")) {
            // Set dist is collected from folder build and includes everything, which is how
            // build/b.txt is staged as dist/b.txt.
            answer = "{\"artifactPatterns\":[{\"set\":\"dist\",\"dir\":\"build\",\"includes\":[\"**/*\"],\"excludes\":[]}]}";
        }
        else if (call.equals("GET /projects/1/buildProcesses/2")) {
            answer = "{\"id\":\"2\",\"projectId\":\"1\",\"artifactPatterns\":[]}";
        }
        else if (call.equals("GET /vfs/repositories/R")) {
            answer = "{\"id\":\"R\",\"latestChangeSet\":\"C1\"}";
        }
        else if (call.equals("GET /vfs/repositories/R/change-sets/latest")) {
            // The size is 5, the length of "hello", so the listing matches CONTENT.
            answer = "{\"id\":\"C1\",\"repositoryId\":\"R\",\"entries\":[{\"path\":\"dist\",\"type\":\"DIRECTORY\"},"
                    + "{\"path\":\"dist/a.txt\",\"type\":\"REGULAR\",\"size\":5,\"hashes\":[\"" + hash + "\"]}]}";
        }
        else if (call.equals("POST /vfs/files") && new String(body, StandardCharsets.UTF_8).contains(hash)) {
            // A length of 0 means a chunked response, since the encoded size is not computed in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            new FileTransferCodec().encode(out, new ByteArrayInputStream(CONTENT), CONTENT.length);
            out.close();
            return;
        }
        else if (call.equals("POST /vfs/staging")) {
            // The staging id S1 appears in the paths of the later PUT and commit calls.
            answer = "S1";
        }
        else if (call.startsWith("PUT /vfs/staging/S1/")) {
            // "PUT /vfs/staging/S1/" is 20 characters, so "PUT /vfs/staging/S1/dist/b.txt" stores
            // the body under "dist/b.txt".
            staged.put(call.substring(20), body);
            answer = "";
        }
        else if (call.equals("POST /vfs/staging/S1")) {
            committed = new String(body, StandardCharsets.UTF_8);
            answer = "C2";
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        // A null answer gives 404 and an empty one gives 200, and both send length -1, meaning no
        // body.
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
