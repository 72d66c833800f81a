/*
 * Listens for workflow completion and reports the outcome of the process request it was built for.
 * Each typed constructor stores the request id and a process type as listener properties, and
 * onCompleted reads them back to choose a path. Generic requests only get a notification event.
 * Application and component requests first have the final status written into the request's
 * property sheet, inside a transaction run as the system user. Then up to two HTTP PUTs are sent
 * from values read in that transaction, and finally the notification event is sent.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.services.event.Event;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.Workflow;
import com.torrotix.air.workflow.WorkflowEventListener;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestStatus;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.notification.ApplicationProcessNotificationEvent;
import com.torrotix.ds.subsys.notification.GenericProcessNotificationEvent;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.EventObject;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * All constants and the logger are static, so every per-request value lives in the inherited
 * properties; a listener needs one of the request constructors before onCompleted can work.
 */
public class NotificationWorkflowCompletedEventListener
extends WorkflowEventListener {

    // Attributes ------------------------------------------------------------
    /** Log. */
    private static final Logger log =
        Logger.getLogger(NotificationWorkflowCompletedEventListener.class);

    /** UID */
    private static final long serialVersionUID = 0L;

    /**
     * Property keys under which the constructors store the request id and its process type;
     * onCompleted reads both back.
     */
    private static final String REQUEST_ID = "requestId";
    private static final String PROCESS_TYPE = "processType";

    /**
     * Values stored under PROCESS_TYPE; onCompleted singles out TYPE_GENERIC, and
     * appOrCompProcessCompleted accepts only the other two, throwing a RuntimeException for
     * anything else.
     */
    private static final String TYPE_COMPONENT = "componentProcess";
    private static final String TYPE_APPLICATION = "applicationProcess";
    private static final String TYPE_GENERIC = "genericProcess";
    
    /** Event property for notification plugins */
    public static final String FINAL_STATUS = "finalStatus";

    // Constructors ----------------------------------------------------------
    public NotificationWorkflowCompletedEventListener() {
    }

    public NotificationWorkflowCompletedEventListener(ApplicationProcessRequest request) {
        Check.nonNull(request, "request");
        // Check.nonNull rejects a null request before its id is read; the id is stored as its UUID
        // string so onCompleted can parse it back.
        setProperty(REQUEST_ID, request.getId().toString());
        setProperty(PROCESS_TYPE, TYPE_APPLICATION);
    }

    public NotificationWorkflowCompletedEventListener(ComponentProcessRequest request) {
        Check.nonNull(request, "request");
        setProperty(REQUEST_ID, request.getId().toString());
        setProperty(PROCESS_TYPE, TYPE_COMPONENT);
    }
    
    public NotificationWorkflowCompletedEventListener(ProcessRequest request) {
        Check.nonNull(request, "request");
        setProperty(REQUEST_ID, request.getId().toString());
        setProperty(PROCESS_TYPE, TYPE_GENERIC);
    }

    // EventObject methods ---------------------------------------------------
    public void onCompleted(EventObject event) {
        // Relies on REQUEST_ID holding a UUID string as the constructors write it; UUID.fromString
        // throws IllegalArgumentException on a malformed value.
        UUID requestId = UUID.fromString(getProperty(REQUEST_ID));
        
        // Only the generic type skips the transaction and the PUT steps; the other types also
        // receive the event so the final status can be derived from it.
        if (getProperty(PROCESS_TYPE).equals(TYPE_GENERIC)) {
            genericProcessCompleted(requestId);
        }
        else {
            appOrCompProcessCompleted(requestId, event, getProperty(PROCESS_TYPE));
        }
    }
    
    /**
     * Records the final status on the request, sends the configured PUT
     * notifications and then the completion notification event.
     */
    private void appOrCompProcessCompleted(UUID requestId, EventObject event, String type) {
        Event notificationEvent = null;

        String url;
        String message;
        String insightsUrl;
        String insightsMessage;
        String status = null;
        
        // The property reads and the FINAL_STATUS write share one transaction. Commit is reached
        // only if every step succeeds, and end() in the outer finally runs whether commit happened
        // or an exception escaped.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        SecurityUser user = null;
        try {
            // The caller's user is saved and the system user installed for the lookups and the
            // write; the inner finally restores the saved user before the transaction is ended.
            user = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                ProcessRequestBase request;
                if (type.equals(TYPE_APPLICATION)) {
                    notificationEvent = new ApplicationProcessNotificationEvent(requestId);
                    request = getDeployRuntimeFactory().getApplicationProcessRequest(requestId);
                }
                else if (type.equals(TYPE_COMPONENT)) {
                    request = getDeployRuntimeFactory().getComponentProcessRequest(requestId);
                }
                else {
                    throw new RuntimeException("Unexpected process type: " + type);
                }

                // Four property-sheet values drive the PUTs below: a URL and body for the
                // post-deploy notification and a URL and body for the Insights one; only the first
                // body is resolved against the request context.
                url = request.getContext().getPropSheet().getPropValue("post-deploy-put-url");
                message = request.getContext().getPropSheet().getPropValue("post-deploy-message");

                // Insights notification info
                insightsUrl = request.getContext().getPropSheet().getPropValue("insights-post-deploy-put-url");
                insightsMessage = request.getContext().getPropSheet().getPropValue("insights-post-deploy-message");
                
                // Worked example: a workflow whose execution result is SUCCEEDED gives the text of
                // SUCCESS, which is stored as FINAL_STATUS before the commit.
                status = getStatus(event);
                request.getContext().getPropSheet().setPropValue(FINAL_STATUS, status);

                // Resolution is skipped for a null or empty message, so an absent message stays
                // null and the first PUT is not sent.
                if (!StringUtils.isEmpty(message)) {
                    message = request.getContext().getResolvedProperty(message);
                }

                txman.commit();
            }
            finally {
                UserLookup.setUser(user);
            }
        }
        finally {
            txman.end();
        }

        // If provided, send the resolved message to the destination URL with an HTTP PUT request.
        if (url != null && message != null && url.trim().length() > 0 && message.trim().length() > 0) {
            try {
                HttpClient http = getUDHttpClientFactory().getHttpClient();
                HttpPut method = new HttpPut(url);
                try {
                    // StringEntity without a ContentType uses HttpClient's default text/plain
                    // content type.
                    method.setEntity(new StringEntity(message));

                    HttpResponse response = http.execute(method);
                    int code = response.getStatusLine().getStatusCode();

                    // Any status outside 200 to 299, such as 404 or 500, becomes a
                    // RuntimeException carrying the code and the URL.
                    if (!(code >= 200 && code <= 299)) {
                        throw new RuntimeException(
                                "HTTP status code " + code + " for URL " + url + " when sending workflow completion notification");
                    }
                }
                finally {
                    // The client is closed through the factory whether the request succeeded,
                    // threw or returned a bad status.
                    getUDHttpClientFactory().closeClient(http);
                }
            }
            catch (ClientProtocolException e) {
                // Protocol, encoding and I/O failures are logged rather than rethrown, so the
                // Insights PUT and the completion event still follow.
                log.error("Error sending put method at end of application process!", e);
            }
            catch (UnsupportedEncodingException e) {
                log.error("Error sending put method at end of application process!", e);
            }
            catch (IOException e) {
                log.error("Error sending put method at end of application process!", e);
            }
        }

        // Send Insights put method
        if (insightsUrl != null && insightsMessage != null
                && insightsUrl.trim().length() > 0 && insightsMessage.trim().length() > 0) {
            try {
                HttpClient http = UDHttpClientFactory.getInstance().getHttpClient();
                HttpPut method = new HttpPut(insightsUrl);
                try {
                    // The Insights body is sent as JSON encoded in UTF-8, unlike the first PUT.
                    method.setEntity(new StringEntity(insightsMessage, ContentType.create("application/json", "UTF-8")));
                    HttpResponse response = http.execute(method);
                    int code = response.getStatusLine().getStatusCode();
                    if (!(code >= 200 && code <= 299)) {
                        throw new RuntimeException("HTTP status code " + code + " for URL " + insightsUrl
                                + " when sending workflow completion notification");
                    }
                }
                finally {
                    UDHttpClientFactory.getInstance().closeClient(http);
                }
            }
            catch (Exception e) {
                // Catching Exception also catches the RuntimeException thrown for a non-2xx code,
                // so an Insights failure is only logged and the completion event is still sent.
                log.error("Error sending insights put method at end of application process!", e);
            }
        }
        
        // Send the Application Process Completed notification.
        NotificationService.getInstance().sendEvent(notificationEvent);
    }
    
    /**
     * Factories are looked up through FactoryLookup on each call rather than held in a field.
     */
    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }

    /**
     * Generic requests need no status lookup, property write or transaction; only the notification
     * event is sent.
     */
    private void genericProcessCompleted(UUID requestId) {
        Event notificationEvent = new GenericProcessNotificationEvent(requestId);

        // Send the event.
        NotificationService.getInstance().sendEvent(notificationEvent);
    }

    // Public methods --------------------------------------------------------
    /**
     * Gets the status.
     * @param event the event object, from which the status is found.
     */
    public String getStatus(EventObject event) {
        // the execution result
        ExecutionResult result = ExecutionResult.FAULTED; 
        
        // find the workflow
        Object source = (event != null ? event.getSource() : null);
        // With a null event or a source that is not a Workflow, result stays FAULTED, so the
        // returned text is that of FAILURE.
        if ((source != null) && (source instanceof Workflow)) {
            Workflow workflow = (Workflow) source;
            result = workflow.getExecutionResult();
        }

        // the process result
        ApplicationProcessRequestStatus processResult =
                getProcessRequestStatusForExecutionResult(result);

        // Return a simple String of process result.
        return processResult.getText();
    }

    // Private methods -------------------------------------------------------
    /**
     * Gets the process result for the given execution result.
     * @param result the execution result.
     * @return the process request result.
     */
    private ApplicationProcessRequestStatus getProcessRequestStatusForExecutionResult(
            ExecutionResult result) {
        // Maps each execution result to a request status: FAULTED and COMPENSATED both become
        // FAILURE, NONE becomes UNKNOWN, and UNINITIALIZED becomes SCHEDULED. A value not listed
        // reaches default and throws IllegalStateException.
        switch(result) {
            case FAULTED:
                return ApplicationProcessRequestStatus.FAILURE;
                
            case SUCCEEDED:
                return ApplicationProcessRequestStatus.SUCCESS;
                
            case CANCELED:
                return ApplicationProcessRequestStatus.CANCELLED;
                
            case COMPENSATED:
                // There is no result for this, so return FAILURE.
                return ApplicationProcessRequestStatus.FAILURE;
                
            case NONE:
                // There is no result for this, so return UNKNOWN.
                return ApplicationProcessRequestStatus.UNKNOWN;
            
            case UNINITIALIZED:
                // There is no result for this, so return SCHEDULED.
                return ApplicationProcessRequestStatus.SCHEDULED;
                
            default:
                throw new IllegalStateException(
                        "Recieved unknown enum value for case statement: " + result);
       }
    }
    

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
