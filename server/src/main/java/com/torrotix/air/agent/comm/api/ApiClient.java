/*
 * Sends an agent's calls to the server over HTTP: uploading and appending command logs, reading
 * commands, reporting command state and outcome, posting agent properties and connection-test
 * results, and downloading an upgrade jar. Each public call pairs a RequestOperation with a
 * ResponseOperation. The RequestOperation builds and executes a fresh HTTP request for each
 * attempt, on the connection path chosen by connInfo. The ResponseOperation sorts the status into
 * a result, or asks for a retry by throwing a NormalRetry or LongRetry error. runWithRetry drives
 * the two: it marks the path good after any response and bad after a non-local IOException, and
 * sleeps a random, doubling delay between attempts. The request id stays fixed across attempts
 * while the attempt number in its header rises.
 */
package com.torrotix.air.agent.comm.api;

import com.torrotix.air.agent.cmd.VersionedCommandState;
import com.torrotix.air.agent.comm.ProxyAddress;
import com.torrotix.air.agent.comm.ServerConnectionInfo;
import com.torrotix.air.agent.comm.ServerConnectionPath;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.MessageDeserializationException;
import com.torrotix.air.devilfish.agentcomm.proto.ProtocolSerializer;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummary;
import com.torrotix.air.devilfish.agentcomm.proto.http.AgentCommandStateSummaryListMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.ApiPath;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.agentcomm.proto.http.ErrorMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.PathTemplate;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandOutcomeConflictMessage;
import com.torrotix.air.devilfish.agentcomm.proto.http.SetCommandStateConflictMessage;
import com.torrotix.commons.httpcomponentsutil.PreemptiveAuthHttpClient;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * All fields are final collaborators; per-call state lives in the RequestOperation that each
 * public call creates.
 */
public class ApiClient {
    private static final Logger log = Logger.getLogger(ApiClient.class);
    
    
    /**
     * Path templates are resolved once; each call fills in the COMMAND_ID or AGENT_ID placeholder
     * through getPath.
     */
    private static final PathTemplate SetCommTestResult = ApiPath.SetCommTestResult.template();
    private static final PathTemplate SetAgentProperties = ApiPath.SetAgentProperties.template();
    private static final PathTemplate SetCommandState = ApiPath.SetCommandState.template();
    private static final PathTemplate SetCommandOutcome = ApiPath.SetCommandOutcome.template();
    private static final PathTemplate GetCommands = ApiPath.GetCommands.template();
    private static final PathTemplate GetCommand = ApiPath.GetCommand.template();
    private static final PathTemplate SetLogStreamingMode = ApiPath.SetLogStreamingMode.template();
    private static final PathTemplate SetCommandLog = ApiPath.SetCommandLog.template();

    
    /**
     * prepareHttpRequest adds these headers to every API request; testFileDownload sends only the
     * agent id header.
     */
    private static final String AGENT_ID_HEADER_NAME = "X-UCD-Agent-ID";
    private static final String REQUEST_ID_HEADER_NAME = "X-UCD-Request-ID";
    private static final String REQUEST_ATTEMPT_HEADER_NAME = "X-UCD-Request-Attempt";
    private static final String AFFINITY_TOKEN_HEADER_NAME = "X-UCD-Affinity-Token";

    /**
     * HttpStatus has no constant for 429; retryOnServerOrOverloadError treats it like 503 and asks
     * for a long retry.
     */
    private static final int SC_TOO_MANY_REQUESTS = 429;

    
    private final AgentId agentId;
    private final String version;
    private final ServerConnectionInfo connInfo;
    private final CloseableHttpClient httpClient;
    /**
     * Second client, used by testFileDownload and getUpgradeJar. It bypasses executeWithUserToken,
     * so those requests carry no user-token context, and the constructor leaves its retry handler
     * as it was.
     */
    private final CloseableHttpClient testHttpClient;
    /**
     * May be null: the constructor does not check it, and getHttpContext then passes a null
     * context.
     */
    private final X500Principal agentCertPrincipal;
    private final ProtocolSerializer serializer;
    /**
     * Supplies request entities and output streams, and decides through isLocalException which
     * IOExceptions runWithRetry rethrows instead of retrying.
     */
    private final IOHelper ioHelper;

    
    public ApiClient(final AgentId agentId,
                     final String version,
                     final ServerConnectionInfo connInfo,
                     final CloseableHttpClient httpClient,
                     final CloseableHttpClient testHttpClient,
                     final X500Principal agentCertPrincipal,
                     final ProtocolSerializer serializer,
                     final IOHelper ioHelper) {
        // getClass() on each required argument throws NullPointerException at once for a null one;
        // agentCertPrincipal is left out because it may be null.
        agentId.getClass();
        version.getClass();
        connInfo.getClass();
        httpClient.getClass();
        testHttpClient.getClass();
        serializer.getClass();
        ioHelper.getClass();
        
        this.agentId = agentId;
        this.version = version;
        this.connInfo = connInfo;
        this.httpClient = httpClient;
        this.testHttpClient = testHttpClient;
        this.agentCertPrincipal = agentCertPrincipal;
        this.serializer = serializer;
        this.ioHelper = ioHelper;
        
        // The client's own resending of failed requests is switched off, so every resend goes
        // through runWithRetry, which picks a fresh path, sends a new attempt number and backs
        // off.
        if (httpClient instanceof PreemptiveAuthHttpClient) {
            PreemptiveAuthHttpClient hc = (PreemptiveAuthHttpClient) httpClient;
            hc.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
                @Override
                public boolean retryRequest(IOException exception,
                                            int executionCount,
                                            HttpContext context) {
                    return false;
                }
            });
        }
    }

    
    /**
     * Posts the whole log file; passing offset -1 to createLogUploadUrl leaves the offset
     * parameter out of the query.
     */
    public UploadLogResult uploadLog(final UploadLogRequest request) throws IOException {
        UploadLogResult result = new UploadLogResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                final UUID commandId = request.getCommandId();
                final File logContent = request.getLogContent();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Uploading log file: req=%s:%d path={%s}", request.getRequestId(), attempt, logContent.getAbsolutePath()));
                }

                HttpPost httpRequest = new HttpPost(createLogUploadUrl(commandId, logContent.getName(), -1L));
                prepareHttpRequest(httpRequest, request, attempt);
                // The entity is created inside run, so every attempt streams the file again from
                // its start.
                httpRequest.setEntity(ioHelper.createHttpEntity(logContent));
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        // Uses only the default handlers: 204 succeeds with nothing to read, 409 and other 4xx
        // codes are logged and returned with the status set, and 5xx and 429 trigger a retry.
        ResponseOperation<UploadLogResult> resOp = new ResponseOperation<UploadLogResult>(result, HttpStatus.SC_NO_CONTENT) {
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    
    /**
     * Posts only length bytes starting at offset. The same offset goes into the query, e.g. offset
     * 1024 adds offset=1024, and is also used to cut the entity from the file.
     */
    public ExtendLogResult extendLog(final ExtendLogRequest request) throws IOException {
        ExtendLogResult result = new ExtendLogResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                final UUID commandId = request.getCommandId();
                final File logContent = request.getLogContent();
                final long offset = request.getOffset();
                final long length = request.getLength();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Extending log file: req=%s:%d offset=%d length=%d file=%s", getRequestId(), attempt, offset, length, logContent.getAbsolutePath()));
                }

                HttpPost httpRequest = new HttpPost(createLogUploadUrl(commandId, logContent.getName(), offset));
                prepareHttpRequest(httpRequest, request, attempt);
                httpRequest.setEntity(ioHelper.createHttpEntity(logContent, offset, length));
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<ExtendLogResult> resOp = new ResponseOperation<ExtendLogResult>(result, HttpStatus.SC_NO_CONTENT) {
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    
    public SetLogStreamingModeResult setLogStreamingMode(final SetLogStreamingModeRequest request) throws IOException {
        // The body is serialized once, outside run, so every attempt sends identical JSON.
        final String json = serializer.serialize(request.toMessage());
        
        SetLogStreamingModeResult result = new SetLogStreamingModeResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                final UUID commandId = request.getCommandId();
                
                HttpPost httpRequest = new HttpPost(createUrl(SetLogStreamingMode.getPath("COMMAND_ID", commandId)));
                prepareHttpRequest(httpRequest, request, attempt);
                httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetLogStreamingModeResult> resOp = new ResponseOperation<SetLogStreamingModeResult>(result, HttpStatus.SC_NO_CONTENT) {   
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    
    /**
     * Fetches one command and parses a 200 body into an AgentCommandMessage. A missing or
     * unparseable body raises IOException, which runWithRetry retries unless ioHelper calls it
     * local.
     */
    public GetCommandResult getCommand(final GetCommandRequest request) throws IOException {
        GetCommandResult result = new GetCommandResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                final UUID commandId = request.getCommandId();
                
                HttpGet httpRequest = new HttpGet(createUrl(GetCommand.getPath("COMMAND_ID", commandId)));
                prepareHttpRequest(httpRequest, request, attempt);
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<GetCommandResult> resOp = new ResponseOperation<GetCommandResult>(result, HttpStatus.SC_OK) {
            @Override
            void handleSuccess(RequestOperation reqOp,
                               CloseableHttpResponse response,
                               GetCommandResult result) throws IOException {
                int status = response.getStatusLine().getStatusCode();
                final HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("no entity in response: status=" + status);
                }
                
                try {
                    String json = EntityUtils.toString(entity);
                    AgentCommandMessage cmd = serializer.deserialize(AgentCommandMessage.class, json);
                    result.setCommand(cmd);
                }
                catch (MessageDeserializationException ex) {
                    throw new IOException("unparseable response", ex);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    
    public GetCommandsResult getCommands(final GetCommandsRequest request) throws IOException {
        GetCommandsResult result = new GetCommandsResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                // The agent id comes from the constructor, not from the request.
                HttpGet httpRequest = new HttpGet(createUrl(GetCommands.getPath("AGENT_ID", agentId)));
                prepareHttpRequest(httpRequest, request, attempt);
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<GetCommandsResult> resOp = new ResponseOperation<GetCommandsResult>(result, HttpStatus.SC_OK) {
            @SuppressWarnings("unchecked")
            @Override
            void handleSuccess(RequestOperation reqOp,
                               CloseableHttpResponse response,
                               GetCommandsResult result) throws IOException {
                int status = response.getStatusLine().getStatusCode();
                final HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("no entity in response: status=" + status);
                }
                
                try {
                    // The message type is cast straight to a list of summaries, so this works only
                    // if the deserialized message is itself a List.
                    List<AgentCommandStateSummary> commands = (List<AgentCommandStateSummary>) serializer.deserialize(AgentCommandStateSummaryListMessage.class, EntityUtils.toString(entity));
                    result.setCommands(commands);
                }
                catch (MessageDeserializationException ex) {
                    throw new IOException("unparseable response", ex);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    
    /**
     * Both 204 and 409 are expected. On 409 the server's current state and version are read from
     * the body into the result, so the caller learns what the outcome conflicted with.
     */
    public SetCommandOutcomeResult setCommandOutcome(final SetCommandOutcomeRequest request) throws IOException {
        final String json = serializer.serialize(request.toMessage());
        
        SetCommandOutcomeResult result = new SetCommandOutcomeResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                final UUID commandId = request.getCommandId();
                
                HttpPost httpRequest = new HttpPost(createUrl(SetCommandOutcome.getPath("COMMAND_ID", commandId)));
                prepareHttpRequest(httpRequest, request, attempt);
                httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetCommandOutcomeResult> resOp = new ResponseOperation<SetCommandOutcomeResult>(result, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_CONFLICT) {
            @Override
            void handleConflict(RequestOperation reqOp,
                                CloseableHttpResponse response,
                                SetCommandOutcomeResult result) throws IOException {
                try {
                    SetCommandOutcomeConflictMessage msg = serializer.deserialize(SetCommandOutcomeConflictMessage.class, EntityUtils.toString(response.getEntity()));

                    result.setActualState(new VersionedCommandState(msg.getActualState(), msg.getActualStateVersion()));
                }
                catch (MessageDeserializationException ex) {
                    throw new IOException("Unparseable response", ex);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    
    /**
     * Conditional state change: the request carries the state and version it expects. On 204 the
     * new version is inferred locally as the expected version plus one; on 409 the server's actual
     * state and version from the body are used instead.
     */
    public ChangeStateResult changeState(final ChangeStateRequest request) throws IOException {
        final String json = serializer.serialize(request.toMessage());
        
        ChangeStateResult result = new ChangeStateResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                final UUID commandId = request.getCommandId();
                
                HttpPost httpRequest = new HttpPost(createUrl(SetCommandState.getPath("COMMAND_ID", commandId)));
                prepareHttpRequest(httpRequest, request, attempt);
                httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<ChangeStateResult> resOp = new ResponseOperation<ChangeStateResult>(result, HttpStatus.SC_NO_CONTENT, HttpStatus.SC_CONFLICT) {
            @Override
            void handleSuccess(RequestOperation reqOp,
                               CloseableHttpResponse response,
                               ChangeStateResult result) throws IOException {
                UUID commandId = request.getCommandId();
                CommandState expectState = request.getExpectState().getState();
                int expectVersion = request.getExpectState().getVersion();
                CommandState updateState = request.getUpdateState();
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Server state changed: cmd=%s expect=%s update=%s", commandId, expectState, updateState));
                }
                
                // No body is read on success; e.g. expecting version 4 and updating to a new state
                // records that state at version 5.
                result.setActualState(new VersionedCommandState(updateState, expectVersion + 1));
            }
            
            @Override
            void handleConflict(RequestOperation reqOp,
                                CloseableHttpResponse response,
                                ChangeStateResult result) throws IOException {
                try {
                    UUID commandId = request.getCommandId();
                    CommandState expectState = request.getExpectState().getState();
                    CommandState updateState = request.getUpdateState();
                    
                    SetCommandStateConflictMessage msg = serializer.deserialize(SetCommandStateConflictMessage.class, EntityUtils.toString(response.getEntity()));
                    CommandState actualState = msg.getActualState();
                    int actualVersion = msg.getActualStateVersion();
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Server state conflict: cmd=%s expect=%s update=%s actual=%s", commandId, expectState, updateState, actualState));
                    }
                    
                    result.setActualState(new VersionedCommandState(actualState, actualVersion));
                }
                catch (MessageDeserializationException ex) {
                    throw new IOException("Unparseable response", ex);
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }
    
    
    public SetAgentPropertiesResult setAgentProperties(final SetAgentPropertiesRequest request) throws IOException {
        // The agent version string is folded into the message when it is serialized.
        final String json = serializer.serialize(request.toMessage(version));
        
        SetAgentPropertiesResult result = new SetAgentPropertiesResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                HttpPost httpRequest = new HttpPost(createUrl(SetAgentProperties.getPath("AGENT_ID", agentId)));
                prepareHttpRequest(httpRequest, request, attempt);
                httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetAgentPropertiesResult> resOp = new ResponseOperation<SetAgentPropertiesResult>(result, HttpStatus.SC_NO_CONTENT) {   
        };
        
        return runWithRetry(reqOp, resOp);
    }
    

    

    
    /**
     * Sends a single GET of the given URL through the test client, with no retry. Returns "OK" for
     * any 2xx, "ERROR (code)" for other statuses and "ERROR (message)" for an IOException, marking
     * the path good or bad accordingly.
     */
    public String testFileDownload(String url) {
        ServerConnectionPath path = null;
        try {
            path = connInfo.getPath();
            
            HttpGet request = new HttpGet(url);
            configureServerProxy(path, request);
            request.addHeader(AGENT_ID_HEADER_NAME, agentId.getEndpointId());
            
            CloseableHttpResponse response = testHttpClient.execute(request);
            try {
                // Any response, even an error status, counts as proof the path is reachable.
                connInfo.pathIsGood(path);
                StatusLine status = response.getStatusLine();
                int code = status.getStatusCode();
                if (is2xxSuccess(code)) {
                    // The body is read to its end so the connection can be released; only on
                    // success can a read failure surface as IOException.
                    EntityUtils.consume(response.getEntity());
                    return "OK";
                }
                else {
                    EntityUtils.consumeQuietly(response.getEntity());
                    return "ERROR (" + code + ")";
                }
            }
            finally {
                response.close();
            }
        }
        catch (IOException ex) {
            log.error("Connection test failed: file download failed: url=" + url, ex);
            connInfo.pathIsBad(path, ex);
            String msg = ex.getMessage();
            // A null or blank message falls back to the exception's simple class name, so an
            // IOException with message "  " yields "ERROR (IOException)".
            if (msg == null || (msg = msg.trim()).isEmpty()) {
                msg = ex.getClass().getSimpleName();
            }
            return "ERROR (" + msg + ")";
        }
    }
    
    
    /**
     * Sent once with no backoff loop, and the path is never marked good or bad. Any retry signal
     * from the response handling becomes an IOException naming the status; e.g. a 503 raises
     * LongRetry and comes back as "comm test result not accepted: status=503".
     */
    public SetCommTestResultResult setCommTestResult(final SetCommTestResultRequest request) throws IOException {
        final String json = serializer.serialize(request.toMessage());
        
        SetCommTestResultResult result = new SetCommTestResultResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                HttpPost httpRequest = new HttpPost(createUrl(SetCommTestResult.getPath("AGENT_ID", agentId)));
                prepareHttpRequest(httpRequest, request, attempt);
                httpRequest.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
                return executeWithUserToken(this, httpRequest);
            }
        };
        
        ResponseOperation<SetCommTestResultResult> resOp = new ResponseOperation<SetCommTestResultResult>(result, HttpStatus.SC_NO_CONTENT) {
        };
        
        // single attempt, no retries
        CloseableHttpResponse response = reqOp.prepareAndRun(1);
        // The response is closed here only when no result is returned.
        boolean ok = false;
        try {
            SetCommTestResultResult outcome = resOp.run(reqOp, response);
            ok = true;
            return outcome;
        }
        catch (Retry ex) {
            throw new IOException("comm test result not accepted: status=" + response.getStatusLine().getStatusCode());
        }
        finally {
            if (!ok) {
                response.close();
            }
        }
    }
    
    
    /**
     * Downloads the jar from the absolute URL in the request to a local file, retrying through
     * runWithRetry. The destination is made absolute so that getParentFile yields a directory even
     * for a bare file name.
     */
    public GetUpgradeJarResult getUpgradeJar(final GetUpgradeJarRequest request) throws IOException {
        final File upgradeJarDestination = request.getUpgradeJarDestination().getAbsoluteFile();
        
        GetUpgradeJarResult result = new GetUpgradeJarResult();
        result.setRequest(request);
        
        RequestOperation reqOp = new RequestOperation() {
            @Override
            public CloseableHttpResponse run(int attempt) throws IOException {
                String upgradeJarUrl = request.getUpgradeJarUrl();
                HttpGet httpRequest = new HttpGet(upgradeJarUrl);
                prepareHttpRequest(httpRequest, request, attempt);
                // Goes straight to testHttpClient rather than executeWithUserToken, so no
                // user-token context or thread renaming applies; prepareHttpRequest still sets the
                // proxy and standard headers.
                return testHttpClient.execute(httpRequest);
            }
        };
        
        ResponseOperation<GetUpgradeJarResult> resOp = new ResponseOperation<GetUpgradeJarResult>(result, HttpStatus.SC_OK) {
            @Override
            void handleSuccess(RequestOperation reqOp,
                               CloseableHttpResponse response,
                               GetUpgradeJarResult result) throws IOException {
                boolean ok = false;
                try {
                    int code = response.getStatusLine().getStatusCode();
                    final HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        throw new IOException("no entity in response: status=" + code);
                    }
                    
                    final InputStream in = entity.getContent();
                    try {
                        // The result of mkdirs is ignored, and it is also false when the directory
                        // already exists; if creation really failed, opening the stream below
                        // fails instead.
                        upgradeJarDestination.getParentFile().mkdirs();
                        OutputStream out = ioHelper.createOutputStream(upgradeJarDestination);
                        try {
                            IO.copy(in, out);
                        }
                        finally {
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                    }
                    
                    ok = true;
                }
                catch (IOException ex) {
                    // Local failures are stored in the result before rethrowing; runWithRetry then
                    // rethrows them at once instead of retrying.
                    if (ioHelper.isLocalException(ex)) {
                        result.setLocalFailureCause(ex);
                    }
                    
                    throw ex;
                }
                finally {
                    // remove partial download on failure
                    if (!ok) {
                        // Runs on every failed write, so no partial file is left behind for a
                        // later attempt or for the caller.
                        upgradeJarDestination.delete();
                    }
                }
            }
        };
        
        return runWithRetry(reqOp, resOp);
    }

    
    /**
     * Does nothing when the path has no proxy. Otherwise it copies any existing RequestConfig so
     * its other settings survive, then sets the proxy; the proxy host always uses scheme http.
     */
    private void configureServerProxy(ServerConnectionPath path, HttpRequestBase request) {
        ProxyAddress proxy = path.getProxy();
        if (proxy != null) {
            if (log.isDebugEnabled()) {
                log.debug("Configuring proxy for HTTP: " + proxy);
            }
            
            HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort(), "http");
            
            // NOTE: add proxy to RequestConfig and (legacy) HttpParams
            
            RequestConfig c = request.getConfig();
            RequestConfig.Builder builder;
            if (c != null) {
                builder = RequestConfig.copy(c);
            }
            else {
                builder = RequestConfig.custom();
            }
            RequestConfig config = builder.setProxy(proxyHost).build();
            request.setConfig(config);
            
            HttpParams params = request.getParams();
            if (params != null) {
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost); 
            }
        }
    }
    
    
    
    
    /**
     * Per-call state for one logical API request: the chosen path, plus the id, attempt, method,
     * URI and start time of the latest attempt, used for logging and for building URLs. Every
     * attempt overwrites these fields, so one instance serves all retries of a single call.
     */
    private abstract class RequestOperation {
        private ServerConnectionPath path;
        
        private UUID requestId;
        private int attempt;

        private String method;
        private URI uri;
        
        private long start;
        
        /**
         * Each public call implements this to build and execute one attempt; it must call
         * prepareHttpRequest before executing so the logging fields are set.
         */
        abstract CloseableHttpResponse run(int attempt) throws IOException;
        
        /**
         * The path is chosen before run because createUrl, configureProxy and getProxy all read
         * it; calling run on its own would leave the path null on the first attempt or stale on
         * later ones.
         */
        CloseableHttpResponse prepareAndRun(int attempt) throws IOException {
            prepareServerConnectionPath();
            return run(attempt);
        }
        
        void prepareServerConnectionPath() {
            // Asked afresh for each attempt, so a path marked bad by the previous attempt is not
            // reused unless connInfo returns it again.
            path = connInfo.getPath();
        }
        
        /**
         * Starts the timer, applies the proxy, records the fields used in log lines and adds the
         * headers. The request id from the ApiRequest is the same on every attempt; only the
         * attempt header changes, e.g. 3 on the third attempt.
         */
        void prepareHttpRequest(HttpRequestBase request, ApiRequest apiRequest, int attempt) {
            start = System.nanoTime();
            
            configureProxy(request);
            
            requestId = apiRequest.getRequestId();
            this.attempt = attempt;
            method = request.getMethod();
            uri = request.getURI();
            
            // standard headers
            request.addHeader(AGENT_ID_HEADER_NAME, agentId.getEndpointId());
            
            request.addHeader(REQUEST_ID_HEADER_NAME, apiRequest.getRequestId().toString());
            request.addHeader(REQUEST_ATTEMPT_HEADER_NAME, String.valueOf(attempt));
            
            // optional affinity token
            AffinityToken token = apiRequest.getAffinityToken();
            if (token != null) {
                request.addHeader(AFFINITY_TOKEN_HEADER_NAME, token.getToken());
            }
        }
        
        String createUrl(String suffix) {
            return createServerUrl(getPath(), suffix);
        }
        
        void configureProxy(HttpRequestBase request) {
            configureServerProxy(getPath(), request);
        }
        
        /**
         * Builds the upload URL with a form-encoded UTF-8 query: name "a b.log" with offset 0
         * gives "?name=a+b.log&offset=0", and a negative offset leaves the offset parameter out.
         */
        String createLogUploadUrl(UUID commandId, String name, long offset) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("name", name));
            if (offset >= 0L) {
                params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
            }
            
            String suffix = SetCommandLog.getPath("COMMAND_ID", commandId) + "?" + URLEncodedUtils.format(params, '&', IO.utf8());
            return createUrl(suffix);
        }
        
        /**
         * Null until prepareServerConnectionPath has run.
         */
        ServerConnectionPath getPath() {
            return path;
        }
        
        /**
         * Throws NullPointerException if called before a path has been chosen.
         */
        ProxyAddress getProxy() {
            return path.getProxy();
        }

        UUID getRequestId() {
            return requestId;
        }

        int getAttempt() {
            return attempt;
        }

        String getMethod() {
            return method;
        }

        URI getUri() {
            return uri;
        }
        
        long getStart() {
            return start;
        }
    }
    
    
    private String createServerUrl(ServerConnectionPath path, String suffix) {
        String url = path.getHttpURI().toString();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        while (suffix.startsWith("/")) {
            suffix = suffix.substring(1);
        }
        return url + "/" + suffix;
    }
    

    /**
     * Turns a response into the result object by status class, through hooks that each call may
     * override. The default handlers throw RuntimeException for 1xx, 3xx and codes outside
     * 100–599, and throw a Retry for 5xx and 429. For other 4xx codes they record the error
     * message and return normally, leaving the status in the result for the caller.
     */
    private abstract class ResponseOperation<T extends ApiResult<?>> {
        private final T result;
        private final int[] expectedStatusCodes;
        
        /**
         * The expected codes are sorted in place so that run can use binarySearch; a null array
         * skips the check entirely.
         */
        ResponseOperation(T result, int... expectedSuccessCodes) {
            this.result = result;
            
            if (expectedSuccessCodes != null && expectedSuccessCodes.length > 1) {
                Arrays.sort(expectedSuccessCodes);
            }
            
            expectedStatusCodes = expectedSuccessCodes;
        }
        
        T run(final RequestOperation reqOp, final CloseableHttpResponse response) throws IOException {
            int status = response.getStatusLine().getStatusCode();
            
            if (log.isDebugEnabled()) {
                long end = System.nanoTime();
                log.debug(String.format("HTTP call complete: req=%s:%d op={%s %s} proxy=%s status=%d t=%.9f",
                                        reqOp.getRequestId(), reqOp.getAttempt(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy(), status, (end - reqOp.getStart()) / 1.0e9));
            }
            
            // The status is stored before dispatch, so every returned result reports its HTTP code
            // whichever branch handled it.
            result.setStatus(status);
            
            if (is1xxInformational(status))        { handleInformational(reqOp, response, result); }
            else if (is2xxSuccess(status))         { 
                // An unexpected 2xx is only logged, and handleSuccess still runs. For calls
                // expecting only 204, any body is discarded first. For getCommand, which expects
                // 200, a 204 reaches handleSuccess with no entity and fails with IOException,
                // which runWithRetry then retries.
                if (expectedStatusCodes != null && Arrays.binarySearch(expectedStatusCodes, status) < 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Received unexpected success status: status=" + status);
                    }
                    
                    // clean up content
                    if (expectedStatusCodes.length == 1 && expectedStatusCodes[0] == HttpStatus.SC_NO_CONTENT) {
                        EntityUtils.consumeQuietly(response.getEntity());
                    }
                }
                
                handleSuccess(reqOp, response, result); 
            }
            else if (is3xxRedirection(status))     { handleRedirection(reqOp, response, result); }
            else if (is4xxClientError(status))     { handleClientError(reqOp, response, result); }
            else if (is5xxServerError(status))     { handleServerError(reqOp, response, result); }
            else {
                // runWithRetry does not catch this RuntimeException, so it ends the call; the
                // response is closed first.
                response.close();
                throw new RuntimeException("invalid status: status=" + status);
            }

            return result;
        }
        
        void handleSuccess(RequestOperation reqOp, CloseableHttpResponse response, T result) throws IOException { }
        /**
         * Closes the response before throwing so the unchecked exception does not leave the
         * connection held; handleRedirection does the same.
         */
        void handleInformational(RequestOperation reqOp, CloseableHttpResponse response, T result) throws IOException { 
            int status = response.getStatusLine().getStatusCode();
            response.close();
            throw new RuntimeException("informational status not supported: status=" + status);
        }
        void handleRedirection(RequestOperation reqOp, CloseableHttpResponse response, T result) throws IOException { 
            int status = response.getStatusLine().getStatusCode();
            response.close();
            throw new RuntimeException("redirection not supported: status=" + status);
        }
        void handleClientError(RequestOperation reqOp, CloseableHttpResponse response, T result) throws IOException { 
            int status = response.getStatusLine().getStatusCode();
            // Called first so a 429 becomes a LongRetry before any body is read; other 4xx codes
            // pass through it unchanged.
            retryOnServerOrOverloadError(response);
            
            if (status == HttpStatus.SC_CONFLICT) {
                handleConflict(reqOp, response, result);
            }
            else {
                logError(reqOp, response);
            }
        }
        
        void handleConflict(RequestOperation reqOp, CloseableHttpResponse response, T result) throws IOException { 
            logError(reqOp, response);
        }
        
        void handleServerError(RequestOperation reqOp, CloseableHttpResponse response, T result) throws IOException { 
            // The body is read for logging before retryOnServerOrOverloadError discards it. For a
            // 5xx that call always throws: LongRetry for 503 and NormalRetry otherwise.
            logError(reqOp, response);
            retryOnServerOrOverloadError(response);
            throw new NormalRetry();
        }
        
        /**
         * Stores the parsed ErrorMessage in the result and logs it when the body parses; otherwise
         * it logs only the status line.
         */
        void logError(RequestOperation reqOp, CloseableHttpResponse response) throws IOException {
            ErrorMessage msg = extractErrorMessage(response.getEntity());
            if (msg != null) {
                result.setErrorMessage(msg);
                logErrorMessage(reqOp, msg);
            }
            else {
                logErrorStatusLine(reqOp, response.getStatusLine());
            }
        }
    }
    
    
    /**
     * Retry signals extend Error so they pass through the handlers' throws IOException clauses and
     * past the catch of Exception in extractErrorMessage. Skipping the stack trace makes each
     * throw cheap, since runWithRetry or setCommTestResult catches it at once.
     */
    private static abstract class Retry extends Error {
        private static final long serialVersionUID = 1L;
        
        @Override
        public Throwable fillInStackTrace() {
            return this;
        }
    }
    
    /**
     * Asks for a short backoff, with a window starting at 500 ms.
     */
    private static class NormalRetry extends Retry {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Asks for a backoff window of at least 60000 ms; used for 503 and 429.
     */
    private static class LongRetry extends Retry {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Runs attempts until a result comes back, with no attempt limit. A NormalRetry starts the
     * window at 500 ms, a LongRetry raises it to at least 60000 ms and a non-local IOException to
     * at least 5000 ms. Each wait is random below the window, which then doubles, capped at 300000
     * ms; e.g. repeated LongRetry signals draw below 60000, 120000, 240000, then 300000.
     */
    private <T extends ApiResult<?>> T runWithRetry(RequestOperation reqOp, ResponseOperation<T> resOp) throws IOException {
        int timeout = 0;
        Random rand = null;
        
        int attempt = 0;
        while (true) {
            try {
                attempt++;
                CloseableHttpResponse response = reqOp.prepareAndRun(attempt);
                
                boolean ok = false;
                try {
                    // Receiving any response marks the path good, even an error status that will
                    // then be retried.
                    connInfo.pathIsGood(reqOp.getPath());
                    T result = resOp.run(reqOp, response);
                    ok = true;
                    return result;
                }
                finally {
                    // Closed on any exception, including a Retry; on success it is not closed
                    // here.
                    if (!ok) {
                        response.close();
                    }
                }
            }
            catch (NormalRetry ex) {
                if (timeout == 0) {
                    timeout = 500;
                }
            }
            catch (LongRetry ex) {
                if (timeout < 60000) {
                    timeout = 60000;
                }
            }
            catch (IOException ex) {
                // Local failures are rethrown at once, and the path is not marked bad.
                if (ioHelper.isLocalException(ex)) {
                    throw ex;
                }
                
                // Network failures mark the path bad before the next prepareAndRun asks connInfo
                // for a path again.
                connInfo.pathIsBad(reqOp.getPath(), ex);
                String msg = ex.getMessage();
                if (msg == null) {
                    msg = ex.getClass().getName();
                }
                
                log.info(String.format("HTTP call failed: req=%s:%d msg={%s} op={%s %s} proxy=%s",
                                       reqOp.getRequestId(), reqOp.getAttempt(), msg, reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
                if (log.isDebugEnabled()) {
                    log.debug("HTTP failure", ex);
                }
                
                if (timeout < 5000) {
                    timeout = 5000;
                }
            }
            
            if (timeout == 0) {
                timeout = 1000;
            }
            if (timeout > 300000) {
                timeout = 300000;
            }
            
            if (rand == null) {
                rand = new Random();
            }
            
            // The window here is always at least 500, so nextInt gets the positive bound it
            // requires.
            int t = rand.nextInt(timeout);
            timeout *= 2;
            
            log.info(String.format("Retrying HTTP call: req=%s:%d delay=%d", reqOp.getRequestId(), reqOp.getAttempt(), t));
            sleep(t);
        }
    }
    
    
    /**
     * An interrupt ends the wait early and is dropped, so the loop moves on to the next attempt.
     */
    private void sleep(long t) {
        try { Thread.sleep(t); } catch (InterruptedException ex) { }
    }

    /**
     * Throws LongRetry for 503 and 429 and NormalRetry for any other 5xx, discarding the body
     * first; returns normally for every other code.
     */
    private void retryOnServerOrOverloadError(CloseableHttpResponse response) {
        int code = response.getStatusLine().getStatusCode();
        if (code == HttpStatus.SC_SERVICE_UNAVAILABLE || code == SC_TOO_MANY_REQUESTS) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new LongRetry();
        }
        else if (is5xxServerError(code)) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new NormalRetry();
        }
    }
    
    
    /**
     * With a certificate principal, the context carries HttpClient's http.user-token attribute,
     * tying pooled connections to that principal; without one, a null context is passed.
     */
    private HttpContext getHttpContext() {
        HttpContext context = null;
        if (agentCertPrincipal != null) {
            context = new BasicHttpContext();
            context.setAttribute("http.user-token", agentCertPrincipal);
        }
        return context;
    }
    
    /**
     * Logs and executes one attempt on the main client with the user-token context; the thread
     * name carries the request id, attempt, method, URI and proxy for the duration of the call.
     */
    private CloseableHttpResponse executeWithUserToken(RequestOperation reqOp, HttpRequestBase httpRequest) throws IOException, ClientProtocolException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("Executing HTTP call: req=%s:%d op={%s %s} proxy=%s", reqOp.getRequestId(), reqOp.getAttempt(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
        }
        
        // set the thread name around HTTP calls, restored afterwards
        Thread thread = Thread.currentThread();
        String savedThreadName = thread.getName();
        try {
            thread.setName(String.format("%s req=%s:%d op={%s %s} proxy=%s", savedThreadName, reqOp.getRequestId(), reqOp.getAttempt(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
            return this.httpClient.execute(httpRequest, getHttpContext());
        }
        finally {
            thread.setName(savedThreadName);
        }
    }

    /**
     * Status classes by hundreds; codes of 600 and above match none of them and reach the
     * invalid-status branch.
     */
    private boolean is1xxInformational(int code) { return code >= 100 && code < 200; }
    private boolean is2xxSuccess(int code)       { return code >= 200 && code < 300; }
    private boolean is3xxRedirection(int code)   { return code >= 300 && code < 400; }
    private boolean is4xxClientError(int code)   { return code >= 400 && code < 500; }
    private boolean is5xxServerError(int code)   { return code >= 500 && code < 600; }

    
    /**
     * Returns null when there is no body or it fails to parse as an ErrorMessage, so callers fall
     * back to logging the status line; any Exception from reading or parsing is swallowed.
     */
    private ErrorMessage extractErrorMessage(HttpEntity entity) throws IOException {
        if (entity != null) {
            try {
                String json = EntityUtils.toString(entity);
                return serializer.deserialize(ErrorMessage.class, json);
            }
            catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to deserialize error entity", ex);
                }
                
                return null;
            }
        }
        else {
            return null;
        }
    }
    
    /**
     * Logs the status, error id and request id and attempt echoed in the server's body, together
     * with this attempt's method, URI and proxy.
     */
    private void logErrorMessage(RequestOperation reqOp, ErrorMessage msg) {
        if (msg != null) {
            log.info(String.format("API call failed: status=%d errId=%s req=%s:%d msg={%s} op={%s %s} proxy=%s",
                                   msg.getStatus(), msg.getErrorId(), msg.getRequestId(), msg.getRequestAttempt(), msg.getMessage(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
        }
    }
    
    /**
     * Used when the body holds no ErrorMessage; the reason phrase stands in for the message.
     */
    private void logErrorStatusLine(RequestOperation reqOp, StatusLine status) {
        if (status != null) {
            log.info(String.format("API call failed: status=%d req=%s:%d msg={%s} op={%s %s} proxy=%s",
                                   status.getStatusCode(), reqOp.getRequestId(), reqOp.getAttempt(), status.getReasonPhrase(), reqOp.getMethod(), reqOp.getUri(), reqOp.getProxy()));
        }
    }
}
