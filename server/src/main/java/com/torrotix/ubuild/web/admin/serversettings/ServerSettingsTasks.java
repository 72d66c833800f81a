package com.torrotix.ubuild.web.admin.serversettings;

import com.google.inject.Guice;
import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.profile.DependencyTriggerType;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.i18n.I18NModule;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.services.license.LicenseException;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.FileDownloadResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is the system-admin controller for the server settings tabs. Each tab has a view task, an
 * edit task that forwards to the view with mode=edit, a save task that either returns to edit with
 * errors or stores and commits, and a cancel task that discards the conversation.
 */
public class ServerSettingsTasks
    extends SystemAdminSecured
    implements SecureTask, Trailable, ConversationLifecycleSupport {

    private static ServerSettingsFactory factory = ServerSettingsFactory.getInstance();

    private static Logger rootLogger = Logger.getRootLogger();

    /**
     * Together these give the byte size of one log page: 155 * 100 = 15500.
     */
    public static final long LOG_CHARS_PER_LINE = 155;

    public static final long LOG_LINES_PER_PAGE = 100;

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.web.util.ConversationLifecycleSupport#getConversationNotFoundUrl()
     */
    @Override
    public String getConversationNotFoundUrl() {
        // An expired or missing conversation sends the user back to the settings landing page.
        return methodUrl("viewServerSettings");
    }

    /**
     * This rewrites log4j.properties so the new root level survives a restart, and also sets it on
     * the live root logger. The method is static synchronized so that two saves cannot interleave
     * the rename and rewrite of the same file. A null or blank level does nothing.
     */
    private synchronized static void setLoggingLevel(String level) throws Exception {
        if (level != null && level.trim().length() > 0) {
            BufferedReader br = null;
            BufferedWriter bw = null;
            String newLine = System.getProperty("line.separator");
            File log4jBackupFile = null;
            try {
                String currentLevel = rootLogger.getEffectiveLevel().toString();

                String log4jPropFilePath = ServerSettings.class.getClassLoader().getResource("log4j.properties").getPath();
                File log4jFile = new File(log4jPropFilePath);

                // Any stale backup is removed first so the rename below has a free target.
                log4jBackupFile = new File(log4jPropFilePath + "~");
                if (log4jBackupFile.exists()) {
                    log4jBackupFile.delete();
                }

                // rewrite the properties file from a backup copy, replacing the root logger level
                log4jFile.renameTo(log4jBackupFile);
                File outFile = new File(log4jPropFilePath);
                br = new BufferedReader(new FileReader(log4jBackupFile));
                bw = new BufferedWriter(new FileWriter(outFile));
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (line.indexOf("rootLogger") != -1) {
                        // Only lines mentioning rootLogger are changed, and the current effective
                        // level's name is used as a replaceAll pattern. The result depends on that
                        // name appearing in the line as written. Every other line is copied
                        // through unchanged.
                        line = line.replaceAll(currentLevel, level);
                    }

                    bw.write(line);
                    bw.write(newLine);
                    // Each line is flushed as it is written, so the file on disk grows line by
                    // line.
                    bw.flush();
                }
                // Level.toLevel maps an unrecognised name to DEBUG, so the live level may differ
                // from the text written to the file.
                Logger.getRootLogger().setLevel(Level.toLevel(level));
            }
            finally {
                if (bw != null) {
                    try {
                        bw.close();
                    }
                    catch (Exception e) {}
                }
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (Exception e) {}
                }
                // The backup is deleted whether or not the rewrite succeeded.
                if (log4jBackupFile != null) {
                    log4jBackupFile.delete();
                }
            }
        }
    }

    private Property getProperty(HttpServletRequest request)
            throws Exception {
        Property result = null;
        Conversation conversation = getConversation(request);
        ServerSettings settings = getServerSettings(request);
        // A property-seq index from the form takes precedence over the property held in the
        // conversation. An index at or past the end of the array falls back to the conversation's
        // property. If neither gives a property, AttributeMissingException is thrown.
        Integer propSeq = Form.getIndex(request, "property-seq");
        result = (Property) conversation.getAttribute("property");
        if (propSeq != null) {
            Property[] propertyArray = settings.getPropertyArray();

            if (propSeq < propertyArray.length) {
                result = propertyArray[propSeq];
            }
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("PropertyIsMissing"));
        }
        // The chosen property is kept in the conversation so later requests without an index
        // resolve to the same one.
        conversation.setAttribute("property", result);

        return result;
    }

    private ServerSettings getServerSettings(HttpServletRequest request)
        throws Exception
    {
        ServerSettings result = null;
        Conversation conversation = getConversation(request);

        // The settings object held in the conversation is reused while an edit is in progress.
        // Otherwise it is restored from storage, or a new ServerSettings is created when nothing
        // is stored. That object is placed on the request only, not in the conversation.
        result = (ServerSettings) conversation.getAttribute("server_settings");
        if (result == null) {
            result = factory.restore();
            if (result == null) {
                result = new ServerSettings();
            }
            request.setAttribute("server_settings", result);
        }
        // The logging level shown comes from the live root logger, not from the stored settings.
        request.setAttribute("logging_settings", rootLogger.getEffectiveLevel().toString());

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        return BreadCrumbTrail.createSystemServerSettingsCrumbTrail();
    }

    /**
     * Task to view the server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Redirect to the view network server settings method
     * @throws Exception If an error occurs
     */
    public DynamicResponse viewServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        // The network tab is the default landing page for server settings.
        return new RedirectResponse(methodUrl("viewNetworkServerSettings"));
    }

    /**
     * Task to view the network server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the network settings page
     * @throws Exception If an error occurs
     */
    public DynamicResponse viewNetworkServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        getServerSettings(request);
        DynamicResponse result = new ForwardResponse(
                jspUrl("viewNetwork"));
        return result;
    }

    /**
     * Task to view the security server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the security settings page
     * @throws Exception If an error occurs
     */
    public DynamicResponse viewSecurityServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        getServerSettings(request);
        DynamicResponse result = new ForwardResponse(
                jspUrl("viewSecurity"));
        return result;
    }

    /**
     * Task to view the miscellaneous server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the miscellaneous settings page
     * @throws Exception If an error occurs
     */
    public DynamicResponse viewMiscServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        getServerSettings(request);
        DynamicResponse result = new ForwardResponse(
                jspUrl("viewMisc"));
        return result;
    }
    
    /**
     * Task to view maintenance information.
     * 
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the maintenance page
     * @throws Exception If an error occurs
     */
    public DynamicResponse viewMaintenance(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);
        getServerSettings(request);
        
        RCLLicenseService licenseService = RCLLicenseService.getInstance();
        
        // The lock may be released only while neither the evaluation period nor the grace period
        // has been exceeded. The page uses this flag to decide what to offer.
        boolean canReleaseLock = !licenseService.isEvalPeriodExceeded() && !licenseService.isGracePeriodExceeded();
         
        request.setAttribute("licenseService", licenseService);
        request.setAttribute("canReleaseLock", canReleaseLock);
        DynamicResponse result = new ForwardResponse(
                jspUrl("viewMaintenance"));
        return result;
    }

    /**
     * Task to edit the network server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the view network server settings method in edit mode
     * @throws Exception If an error occurs
     */
    public DynamicResponse editNetworkServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);

        return new ForwardResponse(methodUrl("viewNetworkServerSettings"))
                .addAttr("mode", "edit");
    }

    /**
     * Task to edit the security server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the view security server settings method in edit mode
     * @throws Exception If an error occurs
     */
    public DynamicResponse editSecurityServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);

        return new ForwardResponse(methodUrl("viewSecurityServerSettings"))
                .addAttr("mode", "edit");
    }

    /**
     * Task to edit the miscellaneous server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the view miscellaneous server settings method in edit mode
     * @throws Exception If an error occurs
     */
    public DynamicResponse editMiscServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getOrBeginConversation(request);

        return new ForwardResponse(methodUrl("viewMiscServerSettings"))
                .addAttr("mode", "edit");
    }

    /**
     * Cancels the create/edit process.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Redirect to the view network server settings method
     * @throws Exception If an error occurs
     */
    public DynamicResponse cancelNetworkServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        // Cancelling discards the conversation and with it any unsaved changes to the settings
        // object.
        getConversation(request).cancelAndClose();
        getServerSettings(request);
        return new RedirectResponse(methodUrl("viewNetworkServerSettings"));
    }

    /**
     * Cancels the create/edit process.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Redirect to the view security server settings method
     * @throws Exception If an error occurs
     */
    public DynamicResponse cancelSecurityServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getConversation(request).cancelAndClose();
        getServerSettings(request);
        return new RedirectResponse(methodUrl("viewSecurityServerSettings"));
    }

    /**
     * Cancels the create/edit process.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Redirect to the view miscellaneous server settings method
     * @throws Exception If an error occurs
     */
    public DynamicResponse cancelMiscServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
    throws Exception {
        getConversation(request).cancelAndClose();
        getServerSettings(request);
        return new RedirectResponse(methodUrl("viewMiscServerSettings"));
    }

    /**
     * Task to save the network server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return A dynamic response to redirect to the view network server settings method
     * @throws Exception If an error occurs
     */
    public DynamicResponse saveNetworkServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
        throws Exception
    {
        Conversation conversation = getConversation(request);
        ServerSettings settings = getServerSettings(request);
        settings.isSecure();

        FormErrors errors = new FormErrors();

        {
            // external URL
            String externalUrl = Form.get(request, "externalUrl");
            if (externalUrl != null) {
                if (!externalUrl.startsWith("http")) {
                    externalUrl = "http://" + externalUrl;
                }
                
                try {
                    // The URL is built only to validate it. The setter is skipped on failure, so
                    // the previous value stays.
                    new URL(externalUrl);
                    settings.setExternalUrl(externalUrl);
                }
                catch (MalformedURLException exc) {
                    errors.addFieldError(
                            "externalUrl",
                            TranslateMessage.translate("ExternalURLInvalidError", exc.getMessage()));
                }
            }
            else {
                errors.addFieldError(
                        "externalUrl",
                        TranslateMessage.translate("ExternalURLRequiredError"));
            }
        }

        {
            // agent external URL
            String agentExternalUrl = Form.get(request, "agentExternalUrl");
            if (agentExternalUrl != null) {
                if (!agentExternalUrl.startsWith("http")) {
                    agentExternalUrl = "http://" + agentExternalUrl;
                }
                
                try {
                    new URL(agentExternalUrl);
                    settings.setAgentExternalUrl(agentExternalUrl);
                }
                catch (MalformedURLException exc) {
                    errors.addFieldError(
                            "agentExternalUrl",
                            TranslateMessage.translate("ExternalAgentURLInvalidError", exc.getMessage()));
                }
            }
            else {
                errors.addFieldError(
                        "agentExternalUrl",
                        TranslateMessage.translate("ExternalAgentURLRequiredError"));
            }
        }

        {
            // RCL license path
            String rclLicensePath = Form.get(request, "rclLicensePath");
            try {
                settings.setRclLicensePath(rclLicensePath);
            }
            catch (LicenseException e) {
                errors.addFieldError(
                        "rclLicensePath",
                        TranslateMessage.translate("RCLServerUnableToConnect"));
            }
        }

        DynamicResponse result;
        // Fields that passed validation have already been set on the settings object even when
        // another field failed. Nothing is stored until every field is valid, and the edit page is
        // shown again with the errors.
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editNetworkServerSettings"));
        }
        else {
            // The settings are stored before the conversation commits.
            settings.store();
            conversation.commitAndClose();

            result = new RedirectResponse(methodUrl("viewNetworkServerSettings"));
        }

        return result;
    }

    /**
     * Task to save the security server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return A dynamic response to redirect to the view security server settings method
     * @throws Exception If an error occurs
     */
    public DynamicResponse saveSecurityServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
        throws Exception
    {
        Conversation conversation = getConversation(request);
        ServerSettings settings = getServerSettings(request);
        settings.isSecure();

        FormErrors errors = new FormErrors();

        {
            // audited
            boolean auditsetting = Form.getBoolean(request, "isAudited");
            settings.setAudited(auditsetting);
        }

        {
            // allow dual sessions
            boolean allowDualSessions = Form.getBoolean(request, "allowDualSessions");
            settings.setAllowDualSessions(allowDualSessions);
        }

        {
            // allow guest
            boolean allowGuest = Form.getBoolean(request, "allowGuest");
            settings.setAllowGuest(allowGuest);
        }

        {
            // allow login cookie
            boolean allowLoginCookie = Form.getBoolean(request, "allowLoginCookie");
            settings.setAllowLoginCookie(allowLoginCookie);
        }

        {
            // allow auto complete fields
            boolean allowAutoComplete = Form.getBoolean(request, "allowAutoComplete");
            settings.setAllowAutoComplete(allowAutoComplete);
        }

        {
            // showingErrorTracesInUI 
            boolean showingErrorTracesInUI = Form.getBoolean(request, "showingErrorTracesInUI");
            settings.setShowingErrorTracesInUI(showingErrorTracesInUI);
        }

        {
            // uniqueNamesAcrossAllAuthRealms
            boolean uniqueNamesAcrossAllAuthRealms = Form.getBoolean(request, "uniqueNamesAcrossAllAuthRealms");
            settings.setUniqueNamesAcrossAllAuthRealms(uniqueNamesAcrossAllAuthRealms);
        }

        {
            // allowed addresses
            String allowedAddresses = StringUtils.trimToEmpty(Form.getString(request, "allowedAddresses"));
            // trimToEmpty makes a missing field and a blank field both save as an empty string.
            if (!StringUtils.isEmpty(allowedAddresses)) {
                // validate addresses
                String[] addresses = allowedAddresses.split("\n");
                for (String address : addresses) {
                    try {
                        Pattern.compile(address);
                    }
                    catch (PatternSyntaxException e) {
                        errors.addFieldError(
                                "allowedAddresses",
                                TranslateMessage.translate("AddressesInvalidRegularExpressionError"));
                    }
                }
            }
            settings.setAllowedAddresses(allowedAddresses);
        }

        DynamicResponse result;
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editSecurityServerSettings"));
        }
        else {
            settings.store();
            conversation.commitAndClose();

            result = new RedirectResponse(methodUrl("viewSecurityServerSettings"));
        }

        return result;
    }

    /**
     * Task to save the miscellaneous server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return A dynamic response to redirect to the view miscellaneous server settings method
     * @throws Exception If an error occurs
     */
    public DynamicResponse saveMiscServerSettings(
            HttpServletRequest request,
            HttpServletResponse response)
        throws Exception
    {
        Conversation conversation = getConversation(request);
        ServerSettings settings = getServerSettings(request);
        settings.isSecure();

        FormErrors errors = new FormErrors();

        {
            // repository cache time
            String cacheTimeStr = Form.get(request, "cacheTime");
            if (cacheTimeStr != null) {
                try {
                    int cacheTime = Integer.parseInt(cacheTimeStr);
                    // Zero and negatives go through the same catch as non-numeric text, so both
                    // get the single "greater than zero" message. The setter runs only for values
                    // of 1 or more.
                    if (cacheTime < 1) {
                        throw new NumberFormatException();
                    }
                    settings.setRepositoryEventCacheTime(cacheTime);
                }
                catch (NumberFormatException nfe) {
                    errors.addFieldError(
                            "cacheTime",
                            TranslateMessage.translate("IntegerGreaterThanZeroError"));
                }
            }
            else {
                errors.addFieldError(
                        "cacheTime",
                        TranslateMessage.translate("IntegerGreaterThanZeroError"));
            }
        }

        {
            // digest algorithm
            String digestAlgorithm = Form.get(request, "digestAlgorithm");
            try {
                settings.setCodestationDigestAlgorithm(digestAlgorithm);
            }
            catch (NoSuchAlgorithmException e) {
                errors.addFieldError(
                        "digestAlgorithm",
                        TranslateMessage.translate("AlgorithmNotFoundError"));
            }
        }

        {
            // cascading properties to dependencies
            settings.setCascadingPropertiesToDependencies(
                    Form.getBoolean(request, "cascadePropsToDeps"));
            // An unknown or missing id is passed through to getForId as is.
            settings.setDefaultDependencyType(
                    DependencyTriggerType.getForId(Form.getInteger(request, "defaultDependencyType")));
        }
        
        {
            // dependent component trigger type
            settings.setFileDependencyTriggerType(Form.getInteger(request, "fileDepTriggerType"));
        }

        {
            // merging manual build requests
            settings.setMergingManualBuildRequests(
                    Form.getBoolean(request, "mergeManualBuilds"));
        }

        {
            // dependency conflict detection
            Integer dependencyConflictDetection =
                    Form.getInteger(request, "dependencyConflictDetection");
            // A missing value is an error and leaves the stored setting unchanged.
            if (dependencyConflictDetection != null) {
                settings.setDependencyConflictDetection(dependencyConflictDetection);
            }
            else {
                errors.addFieldError(
                        "dependencyConflictDetection",
                        TranslateMessage.translate("DependencyConflictRequiredError"));
            }
        }

        // default first build
        settings.setBuildIfNoPriorSuccessfulBuilds(Form.getBoolean(request, "buildIfNoPriorSuccessfulBuilds"));

        {
            // logging level
            String loggingLevel = Form.get(request, "logging");

            if (loggingLevel != null && loggingLevel.trim().length() > 0) {
                // The logging level takes effect immediately, before other fields are checked. A
                // validation error or a later cancel does not undo it.
                setLoggingLevel(loggingLevel);
            }
            else {
                errors.addFieldError(
                        "logging",
                        TranslateMessage.translate("LoggingLevelRequiredError"));
            }
        }

        DynamicResponse result;
        if (!errors.isEmpty()) {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editMiscServerSettings"));
        }
        else {
            settings.store();
            conversation.commitAndClose();

            result = new RedirectResponse(methodUrl("viewMiscServerSettings"));
        }

        return result;
    }

    /**
     * This sets up a view log.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return DynamicResponse
     * @throws Exception
     *
     */
    public DynamicResponse viewLog(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conv = getOrBeginConversation(request);
        long charsPerPage = LOG_CHARS_PER_LINE * LOG_LINES_PER_PAGE;

        Appender appender = Logger.getRootLogger().getAppender("file");
        int numPages;
        int page;
        CharSequence content;
        // If no appender is named "file", or it is not a FileAppender, the page shows an error
        // message with zero pages instead of failing.
        if (!FileAppender.class.isInstance(appender)) {
            numPages = 0;
            page = 0;
            content = TranslateMessage.translate("FileAppenderNotFoundError");
        }
        else {
            File logFile = new File(((FileAppender) appender).getFile());
            long logFileLength = logFile.length();
            // This is the ceiling of length / 15500. For example, 31001 bytes gives 2 full pages
            // plus 1 byte, so numPages is 3, numbered 0 to 2.
            numPages = (int) (logFileLength / charsPerPage);

            if (logFileLength % charsPerPage > 0) {
                numPages++;
            }

            Integer iPage = Form.getInteger(request, "page");
            // With no page parameter, the last page (the newest log lines) is shown. An empty file
            // gives numPages 0 and page -1, which is caught below.
            page = numPages - 1;
            if (iPage != null) {
                page = iPage;
            }
            // A negative page, whether from an empty log or from the request, is turned into a
            // redirect to page 0 instead of seeking to a negative offset.
            if (page < 0) {
                return new RedirectResponse(methodUrl("viewLog", false))
                        .addParam("page", 0l);
            }
            content = getPageContent(logFile, page);
        }

        request.setAttribute("numPages", new Long(numPages));
        request.setAttribute("page", new Long(page));
        request.setAttribute("content", content);
        // The conversation exists only for this view and is closed before forwarding.
        conv.close();
        return new ForwardResponse(jspUrl("viewLog"));
    }

    /**
     * This sets up a view error log.
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return DynamicResponse
     * @throws Exception
     *
     */
    public DynamicResponse viewError(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conv = getOrBeginConversation(request);
        long charsPerPage = LOG_CHARS_PER_LINE * LOG_LINES_PER_PAGE;

        Appender appender = Logger.getRootLogger().getAppender("errfile");
        int numPages;
        int page;
        CharSequence content;
        if (!FileAppender.class.isInstance(appender)) {
            numPages = 0;
            page = 0;
            content = TranslateMessage.translate("FileAppenderNotFoundError");
        }
        else {
            File logFile = new File(((FileAppender) appender).getFile());
            long logFileLength = logFile.length();
            // The page arithmetic is the same as in viewLog: 15500-byte pages, rounded up,
            // defaulting to the last page.
            numPages = (int) (logFileLength / charsPerPage);

            if (logFileLength % charsPerPage > 0) {
                numPages++;
            }

            Integer iPage = Form.getInteger(request, "page");
            page = numPages - 1;
            if (iPage != null) {
                page = iPage;
            }
            if (page < 0) {
                return new RedirectResponse(methodUrl("viewError", false))
                        .addParam("page", 0l);
            }
            content = getPageContent(logFile, page);
        }

        request.setAttribute("numPages", new Long(numPages));
        request.setAttribute("page", new Long(page));

        request.setAttribute("content", content);
        conv.close();
        return new ForwardResponse(jspUrl("viewError"));
    }

    private StringBuffer getPageContent(File logFile, int page)
            throws IOException {
        long charsPerPage = LOG_CHARS_PER_LINE * LOG_LINES_PER_PAGE;
        StringBuffer pageContent = new StringBuffer();

        if (logFile.exists()) {
            RandomAccessFile in = new RandomAccessFile(logFile, "r");
            try {
                // Offsets are in bytes: one page is LOG_CHARS_PER_LINE * LOG_LINES_PER_PAGE = 155
                // * 100 = 15500 bytes. For page 2, startByte is 31000 and endByte is 46500. The
                // int page is widened to long before multiplying.
                long startByte = page * charsPerPage;
                long endByte = startByte + charsPerPage;

                in.seek(startByte);
                if (page > 0) {
                    // skip the partial line that belongs to the previous page
                    in.seek(startByte - 1);
                    in.readLine();
                }
                String line = in.readLine();
                if (line != null) {
                    // RandomAccessFile.readLine turns each byte into one char, so encoding back to
                    // ISO-8859-1 recovers the raw bytes, which are then decoded as UTF-8. A
                    // multi-byte character cut by the page start can still come out garbled.
                    line = new String(line.getBytes("ISO-8859-1"), "UTF-8");
                }
                while (line != null) {
                    pageContent.append(line + "\n");
                    // The check runs after the line is appended, so a page always finishes the
                    // line that crosses endByte and can run past 15500 bytes. The next page's skip
                    // drops that same line. A page past the end of the file reads nothing and
                    // returns empty content.
                    if (in.getFilePointer() > endByte) {
                        break;
                    }
                    line = in.readLine();
                    if (line != null) {
                        line = new String(line.getBytes("ISO-8859-1"), "UTF-8");
                    }

                }
            }
            finally {
                in.close();
            }
        }
        return pageContent;
    }

    public DynamicResponse manageViews(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getOrBeginConversation(request);
        getServerSettings(request);

        DynamicResponse result = new ForwardResponse(jspUrl("manageViews"));
        return result;
    }

    /**
     * Task to edit the views server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Forward to the manage views method in edit mode
     * @throws Exception If an error occurs
     */
    public DynamicResponse editViews(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        getOrBeginConversation(request);

        return new ForwardResponse(methodUrl("manageViews")).addAttr("mode", "edit");
    }

    /**
     * Task to save the views server settings.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return A dynamic response to redirect to the manage views method
     * @throws Exception If an error occurs
     */
    public DynamicResponse saveViews(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Conversation conversation = getConversation(request);
        ServerSettings settings = getServerSettings(request);
        settings.isSecure();

        boolean mainVisibility = Form.getBoolean(request, "mainVisibility");
        settings.setDashboardGraphVisibility(mainVisibility);

        boolean projectVisibility = Form.getBoolean(request, "projectVisibility");
        settings.setDashboardProjectGraphVisibility(projectVisibility);

        boolean workflowVisibility = Form.getBoolean(request, "workflowVisibility");
        settings.setDashboardWorkflowGraphVisibility(workflowVisibility);

        settings.store();
        conversation.commitAndClose();

        DynamicResponse result = new RedirectResponse(methodUrl("manageViews"));

        return result;
    }
    
    /**
     * Task to enable an administrative lock
     * 
     * @param request The HTTP request
     * @param response The HTTP response
     * @return A dynamic response to redirect to this view maintenance method
     * @throws Exception If an error occurs
     */
    public DynamicResponse enableAdministrativeLock(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception {
        Conversation conversation = getConversation(request);
        ServerSettings settings = getServerSettings(request);

        settings.setServerInAdministrativeLock(true);

        // The only change made before committing is setting the lock flag.
        conversation.commitAndClose();

        return new RedirectResponse(methodUrl("viewMaintenance"));
    }
    
    /**
     * Task to disable an administrative lock
     * 
     * @param request The HTTP request
     * @param response The HTTP response
     * @return A dynamic response to redirect to this view maintenance method
     * @throws Exception If an error occurs
     */
    public DynamicResponse disableAdministrativeLock(HttpServletRequest request,
            HttpServletResponse response)
        throws Exception {
        Conversation conversation = getConversation(request);
        ServerSettings settings = getServerSettings(request);
        
        RCLLicenseService licenseService = RCLLicenseService.getInstance();
        
        // This repeats the check from viewMaintenance so that the lock cannot be released just by
        // calling this task directly. When release is not allowed, the lock stays set and nothing
        // is committed.
        boolean canReleaseLock = !licenseService.isEvalPeriodExceeded() && !licenseService.isGracePeriodExceeded();
        
        if (canReleaseLock) {
            settings.setServerInAdministrativeLock(false);
            conversation.commitAndClose();
        }

        return new RedirectResponse(methodUrl("viewMaintenance"));
    }

    /**
     * Cancels the views create/edit process.
     *
     * @param request The HTTP request
     * @param response The HTTP response
     * @return Redirect to the manage views method
     * @throws Exception If an error occurs
     */
    public DynamicResponse cancelViews(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getConversation(request).cancelAndClose();
        getServerSettings(request);

        return new RedirectResponse(methodUrl("manageViews"));
    }

    public DynamicResponse viewDiagnostics(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        getOrBeginConversation(request);
        return new ForwardResponse(jspUrl("diagnostics"));
    }

    public DynamicResponse reloadInternationalizationFiles(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        getOrBeginConversation(request);

        // The injector is not kept; only the effects of building it with I18NModule matter.
        Guice.createInjector(new I18NModule());

        return new RedirectResponse(methodUrl("viewDiagnostics"));
    }

    public static boolean isAllowAutoComplete() {
        boolean allow = false;
        // A unit of work is opened only if the caller has none, and only that one is closed
        // afterwards, so a caller's unit of work stays open.
        boolean create = !UnitOfWork.hasCurrent();
        UnitOfWork uow = null;

        if (create) {
            uow = UnitOfWork.create(null);
        }

        try {
            allow = ServerSettingsFactory.getInstance().restore().isAllowAutoComplete();
        }
        catch (PersistenceException e) {
            // The checked exception is wrapped as unchecked so this static accessor needs no
            // throws clause.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            if (create) {
                uow.close();
            }
        }

        return allow;
    }

    public DynamicResponse exportServerLog(HttpServletRequest request,
            HttpServletResponse response) throws Exception { 

        Appender appender = Logger.getRootLogger().getAppender("file");
        File logFile = new File(((FileAppender) appender).getFile());
        return new FileDownloadResponse(logFile, "ServerLog.txt");
    }

    public DynamicResponse exportErrorLog(HttpServletRequest request,
            HttpServletResponse response) throws Exception { 

        Appender appender = Logger.getRootLogger().getAppender("errfile");
        File logFile = new File(((FileAppender) appender).getFile());
        return new FileDownloadResponse(logFile, "ServerErrorLog.txt");
    }

    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        // not needed by this controller
        return null;
    }

}
