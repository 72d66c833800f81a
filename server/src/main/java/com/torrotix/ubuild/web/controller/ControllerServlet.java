package com.torrotix.ubuild.web.controller;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.security.AuthorizationException;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.exception.ExceptionService;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.log4j.Logger;

/**
 * Dispatches requests of the form /tasks/package/name/Class/method to the
 * public method(HttpServletRequest, HttpServletResponse) of the task class
 * com.torrotix.ubuild.web.package.name.Class, which returns a DynamicResponse.
 */
public class ControllerServlet extends HttpServlet {
    /** the suffix for a JSP */
    public static final String JSP = ".jsp";
    
    public static final String SLASH = "/";
    
    public static final String PACKAGE_SEPARATOR = ".";
    
    /** the admin url */
    public static final String ADMIN_URL = SLASH + "admin";
    
    public static final String KEY_UNIT_OF_WORK = "controller_key_unitOfWork";
    
    /** a generated serial version uid */
    private static final long serialVersionUID = 3367486394602412984L;

    /** the package prefix of all task classes */
    private static final String PACKAGE_PREFIX = "com.torrotix.ubuild.web" + PACKAGE_SEPARATOR;
    
    /**
     * Task methods must take exactly (HttpServletRequest, HttpServletResponse) in this order,
     * because getMethod matches parameter types exactly.
     */
    private static final Class<?>[] REQUIRED_PARAM_TYPES =
        new Class<?>[] { HttpServletRequest.class,
            HttpServletResponse.class };
    
    private final static Logger log = Logger.getLogger(ControllerServlet.class);

    /**
     * e.g.:
     * cls - com.torrotix.ubuild.web.browser.BrowseListTask
     * return - /tasks/browser/BrowseListTask
     * 
     * @param cls
     */
    public static String classUrl(Class<?> cls) {
        if (cls == null) {
            throw new NullPointerException(TranslateMessage.translate("ClsIsNullException"));
        } else {
            String clsName = cls.getName();
            if (!clsName.startsWith(PACKAGE_PREFIX)) {
                throw new IllegalArgumentException(TranslateMessage.translate("ClsPackagePrefixException",PACKAGE_PREFIX));
            } else {
                String url = clsName.substring(PACKAGE_PREFIX.length());
                url = SLASH + "tasks" + SLASH + url.replace(
                    PACKAGE_SEPARATOR.charAt(0), SLASH.charAt(0));
                return url;
            }
        }
    }
    
    /**
     * @param cls
     * @param methodName
     * @return the url of the task method, or null if it is not a valid task method
     */
    public static String classMethodUrl(Class<?> cls, String methodName) {
        return classMethodUrl(cls, methodName, true);
    }
    
    /**
     * Generate a DynamicResponseUrl.
     * @param conversation the conversation to associate; or null to start a new conversation.
     * @param cls the dynamic response class to find a method of.
     * @param methodName the dynamic response method of the cls to search for.
     * @return the url of the task method, or null if it is not a valid task method.
     */
    public static String classMethodUrl(Class<?> cls, String methodName, Conversation conversation) {
        String result = classMethodUrl(cls, methodName, true);
        if (result != null && conversation != null && !conversation.isMarkedForClose()) {
            // A cid is added only for a conversation that is still open, so the link rejoins it.
            // Otherwise the link starts a new conversation.
            result += "?cid=" + conversation.getCid();
        }
        
        return result;
    }
    
    /**
     * Applies the same signature and return-type checks as service(), so it returns a URL only for
     * a method that dispatch would accept. Otherwise it returns null.
     */
    protected static String classMethodUrl(Class<?> cls, String methodName, boolean logErrors) {
        String result = classUrl(cls) + SLASH + methodName;
        
        // make sure the class/method exists
        try {
            Method method = cls.getMethod(methodName, REQUIRED_PARAM_TYPES);
            
            // Deprecation only logs a warning; the URL is still produced.
            if (cls.isAnnotationPresent(Deprecated.class) || method.isAnnotationPresent(Deprecated.class)) {
                log.warn("Creating deprecated url " + result);
            }
            
            if (!method.getReturnType().equals(DynamicResponse.class)) {
                result = null;
            }
            else if (!Modifier.isPublic(method.getModifiers())) {
                result = null;
            }
        }
        catch (SecurityException e) {
            result = null;
            if (logErrors) {
                log.warn("Can not create url " + e);
                log.trace("Can not create url " + e, e);
            }
        }
        catch (NoSuchMethodException e) {
            result = null;
            if (logErrors) {
                log.warn("Can not create url " + e);
                log.trace("Can not create url " + e, e);
            }
        }
        
        return result;
    }
    
    /**
     * e.g.:
     * cls - com.torrotix.ubuild.web.browser.BrowseListTask
     * result - /WEB-INF/jsps/browser
     * @param cls
     * @return String
     */
    public static String classJspUrl(Class<?> cls) {
        if (cls == null) {
            throw new NullPointerException("cls is null");
        }

        String clsName = cls.getName();
        if (!clsName.startsWith(PACKAGE_PREFIX)) {
            throw new IllegalArgumentException(TranslateMessage.translate("ClsPackagePrefixException",PACKAGE_PREFIX));
        }
        
        String url = clsName.substring(PACKAGE_PREFIX.length());
        
        // Remove the last package portion (should be the task class name)
        // from the end of the url.
        int i = url.lastIndexOf('.');
        if (i != -1)
        {
            url = url.substring(0, i);
        }

        url = "/WEB-INF/jsps"
            + SLASH + url.replace(PACKAGE_SEPARATOR.charAt(0), SLASH.charAt(0));
        return url;
    }
    
    /**
     * e.g.:
     * cls - com.torrotix.ubuild.web.browser.BrowseListTask
     * jsp - BrowseSomething
     * return - /WEB-INF/jsps/browser/BrowseSomething.jsp
     * @param cls
     * @param jsp
     * @return String
     */
    public static String classJspUrl(Class<?> cls, String jsp)
    {
        return classJspUrl(cls) + "/" + jsp + ".jsp";
    }
    
    /**
     * @param cls
     * @param url
     * @return boolean
     */
    public static boolean isUrlClassMethod(Class<?> cls, String url)
    {
        boolean result = false;
        // The method name is the text after the last slash. The URL only has to end with the task
        // URL, so any context path in front is allowed. Example:
        // /ctx/tasks/browser/BrowseListTask/view matches BrowseListTask with method view.
        int idx = url.lastIndexOf(SLASH);
        String methodName = url.substring(idx + 1);
        String classMethodUrl = classMethodUrl(cls, methodName, false);
        if ((classMethodUrl != null) && (url.endsWith(classMethodUrl)))
        {
            result = true;
        }
        return result;
    }
    
    /**
     * @see javax.servlet.http.HttpServlet#service(HttpServletRequest, HttpServletResponse)
     * 
     * Dispatch to the task class and method named by the path.
     */
    public void service(
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException {
        // Order: resolve and check the class and method, instantiate, bind a unit of work, check
        // permission and set date formats, invoke, build the trail, commit, copy conversation
        // attributes, then respond. The finally block always unbinds.
        UnitOfWork uow = null;
        String className = null;
        String methodName = null;
        boolean startUow = true;
        HttpSession session = null;
        
        try {
            
            String pathInfo = request.getPathInfo();
            // When accessed via 'request dispatching' the path info may be absent from the request.
            // In this case its location will be stored in one of the 'servlet include' attributes.
            if (pathInfo == null) {
                // For an included request, the path comes from the include attribute instead of
                // getPathInfo.
                pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
            }
            
            // Fully qualified url.
            String fullPath = request.getContextPath() + request.getServletPath() + pathInfo;
            
            log.debug("path: " + fullPath);
            
            session = request.getSession();
            
            int idx = (pathInfo == null) ? -1 : pathInfo.lastIndexOf(SLASH);
            // Requires a segment before the last slash. Example: /x/run has idx 2 and passes,
            // mapping to class com.torrotix.ubuild.web.x and method run. /ab has idx 0 and is
            // rejected.
            if ((idx < 2) || (pathInfo.length() < 3)) {
                String message = "Insane pathInfo " + pathInfo;
                throw new com.torrotix.ubuild.web.controller.NoSuchDestinationException(message);
            }
            
            className = extractClassName(pathInfo);
            methodName = extractMethodName(pathInfo);
            log.debug("REQUESTING: " + className + " - " + methodName);

            /* Get the specified Java class */
            Class<?> cls;
            try {
                cls = Class.forName(className);
            }
            catch (ClassNotFoundException e) {
                // dynamic page does not exist -- send a 404 error to caller.
                String message = "Unable to find class " + className;
                // An unknown class is reported as a missing destination (404), not as a server
                // error.
                throw new com.torrotix.ubuild.web.controller.NoSuchDestinationException(message, e);
            }
            
            Method method;
            try {
                method = cls.getMethod(methodName, REQUIRED_PARAM_TYPES);
            }
            catch (NoSuchMethodException e) {
                String message = new StringBuilder()
                    .append("Method ").append(methodName)
                    .append("(HttpServletRequest, HttpServletResponse) does not exist ")
                    .append("for class ").append(cls.getName())
                    .toString();
                    
                throw new com.torrotix.ubuild.web.controller.NoSuchDestinationException(message, e);
            }
            
            if (cls.isAnnotationPresent(Deprecated.class) || method.isAnnotationPresent(Deprecated.class)) {
                log.warn("Accessing deprecated url " + pathInfo);
            }
            
            if (!method.getReturnType().equals(DynamicResponse.class)) {
                String message = "Method " + methodName
                    + "(HttpServletRequest, HttpServletResponse) "
                    + "for class "
                    + cls.getName()
                    + " has inappropriate return type "
                    + method.getReturnType().getName();
                    
                throw new com.torrotix.ubuild.web.controller.NoSuchDestinationException(message);
            }
            
            if (!Modifier.isPublic(method.getModifiers())) {
                String message = "Method " + methodName
                    + "(HttpServletRequest, HttpServletResponse) "
                    + "for class "
                    + cls.getName()
                    + " is not public";
                    
                throw new com.torrotix.ubuild.web.controller.NoSuchDestinationException(message);
            }
            
            Object taskObject;
            try {
                // Requires an accessible no-arg constructor. An IllegalAccessException from here
                // goes to the handler below that cancels the unit of work and fails with 500.
                taskObject = cls.newInstance();
            }
            // Reported as a missing destination (404).
            catch (InstantiationException e) {
                throw new com.torrotix.ubuild.web.controller.NoSuchDestinationException(fullPath);
            }
            
            // Tasks with conversation lifecycle support get no unit of work bound or committed by
            // this method.
            if (ConversationLifecycleSupport.class.isAssignableFrom(cls)) {
                startUow = false;
                log.debug("Using conversations");
            }
            
            /*
             * We are about to do things that rely on having a unit of work
             * that is wrapped around things, such as the time and permission
             * checks.
             */
            if (startUow) {
                // An already bound unit of work is reused. A new one is audited against the
                // session user, which may be null.
                if (UnitOfWork.hasCurrent()) {
                    uow = UnitOfWork.getCurrent();
                    log.debug("Using current UoW");
                }
                else {
                    UBuildUser currentUser = (UBuildUser) session
                        .getAttribute("key_current_user");
                    
                    uow = UnitOfWork.createAndAudit(currentUser);
                    if (currentUser == null) {
                        log.debug("Current User was NULL!!!!");
                    }
                    uow.bindThread();
                }
            }
            
            // As some of the following will access the database
            // we will need to have a unit of work for now.
            // It is closed again in the finally block below.
            
            boolean createdUOW = 
                createUnitOfWorkIfNeeded(request, "creating new UOW for Time and SecurityChecks.");            
            // For conversation tasks no unit of work is bound yet. A temporary one covers only the
            // permission check and the date formats, and is closed before the task method runs.
            try {
                if (SecureTask.class.isInstance(taskObject)) {
                    log.trace("Checking SecureTask permission");
                    try {
                        ((SecureTask) taskObject).assertPermission();
                    }
                    catch (Exception e) {
                        // Any failure from assertPermission becomes an
                        // AuthorizationRuntimeException. It is thrown outside method.invoke, so it
                        // reaches the outer handlers, not the InvocationTargetException branch
                        // with its 401.
                        throw new AuthorizationRuntimeException(
                            TranslateMessage.translate("AuthorizationAccessingException", taskObject.getClass().getName()), e);
                    }
                }            
                configureDateTimeFormats(request);            
            }
            finally {
                // Clean up after ourselves.
                if (createdUOW) {
                    UnitOfWork.getCurrent().close();
                }
            }
                   
            log.trace("At " + pathInfo);
            DynamicResponse result = null;
            
            // Exceptions thrown by the task arrive wrapped in InvocationTargetException and are
            // mapped to status codes in the handler below.
            result = (DynamicResponse) method.invoke(taskObject, new Object[]{ request, response });
            
            /* If the task is Trailable and the result is not a redirect,
             * then update the location trail
             */
            if (taskObject instanceof Trailable
                && !(result instanceof RedirectResponse)) {
                try {
                    Trailable trailable = (Trailable) taskObject;
                    BreadCrumbTrail trail = trailable.getTrail(request);
                    request.setAttribute("location-id", trail);
                }
                catch (RuntimeException e) {
                    log.error("Error generating trail for a request at " + pathInfo, e);
                }
            }
            
            if (startUow) {
                log.trace("Checking for Unit of Work");
                // Commits before the response is rendered, so a failure inside respond() does not
                // roll back the task's changes.
                if (UnitOfWork.hasCurrent()) {
                    log.trace("Committing unit of work");
                    uow = UnitOfWork.getCurrent();
                    uow.commit();
                }
            }
            
            Conversation conversation = Conversation.get();
            if (conversation != null) {
                String[] nameArray = conversation.getAttributeNames();
                // Conversation attributes are copied into request scope so pages can read them.
                // The cid is set last, so it overrides any attribute named cid.
                for (String name : nameArray) {
                    Object value = conversation.getAttribute(name);
                    log.trace("service() attribute: " + name + ", value: " + value);
                    request.setAttribute(name, value);
                }
                request.setAttribute("cid", new Integer(conversation.getCid()));
            }

            // A null result sends nothing further from here.
            if (result != null) {
                result.respond(request, response);
            }
            
            log.debug("response sent");
        }
        catch (DynamicResponseException dre) {
            // Only the exception's own response is sent; this handler does not cancel the unit of
            // work.
            DynamicResponse dynamicResponse = dre.getResponse();
            
            try {
                dynamicResponse.respond(request, response);
            }
            catch (Exception e) {
                ExceptionService.getInstance().handleSystemException(e);
            }
        }
        catch (IllegalAccessException e) {
            // A failed cancel is logged so the 500 and the ServletException still go out.
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
                try {
                    uow.cancel();
                }
                catch (Exception e2) {
                    log.error(e2.getMessage(), e2);
                }
            }
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new ServletException(TranslateMessage.translate("MethodAccessException", className + "|" + methodName), e);
        }
        catch (InvocationTargetException e) {
            // Note: The InvocationTargetException should always have a cause.
            Throwable cause = e.getCause();
            if (cause == null) {
                // But if it doesn't, get good data for logging to find the problem in the code.
                log.error("Error occurred invoking " + className + "." + methodName + "()", e);
            }
            // The task's work is cancelled before any error or exception response is produced.
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();

                try {
                    uow.cancel();
                }
                catch (Exception e2) {
                    log.error(e2.getMessage(), e2);
                }
            }
            
            if (cause instanceof DynamicResponseException) {
                DynamicResponseException dre = (DynamicResponseException) cause;
                DynamicResponse dynamicResponse = dre.getResponse();
                
                try {
                    dynamicResponse.respond(request, response);
                }
                catch (Exception e1) {
                    ExceptionService.getInstance().handleSystemException(e1);
                }
                return;
            }
            else if (cause instanceof NoSuchDestinationException
                || cause instanceof FileNotFoundException
                || cause instanceof AttributeMissingException) {
                // Missing destinations raised inside a task give 404 and are logged only at debug
                // level.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                
                log.debug(cause.getMessage(), cause);
            }
            else if (cause instanceof AuthorizationException) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                // A 401 with a Basic challenge header makes a browser prompt for credentials.
                response.setHeader("WWW-Authenticate", "Basic realm=\"IBM TorroTix Build\"");
            }
            else if (cause instanceof FileNotFoundException) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
            else {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                
                log.error(cause.getMessage(), cause);
            }
            
            request.setAttribute("exception", cause);
            
            if (!response.isCommitted()) {
                request.getRequestDispatcher("/WEB-INF/jsps/errors/exception.jsp").forward(request, response);
            }
            
        }
        catch (NoSuchDestinationException e) {
            log.debug(e.getMessage());
            // A bad path, class, signature, return type or constructor found during dispatch gives
            // 404.
            returnErrorResponse(request, response, e, HttpServletResponse.SC_NOT_FOUND);
            
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            
            returnErrorResponse(request, response, e);
        }
        finally {
            // With a conversation, Conversation.unbind handles cleanup. Otherwise only the thread
            // binding of the unit of work is removed here; it is not closed.
            if (null != Conversation.get()) {
                Conversation.unbind();
            }
            else if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
                log.debug("unbinding uow from thread: " + uow);
                uow.unbindThread();
            }

            // A unit of work still bound at this point would stay on this thread for its next
            // request.
            if (UnitOfWork.hasCurrent()) {
                log.error("UNIT OF WORK STILL BOUND ON THREAD AT END OF FINALLY IN CONTROLLER SERVLET!!!!: " + request.getRequestURI());
            }
        }
    }
    
    /**
     * Attempt to return an appropriate error response to the client.
     * The error JSP is invoked via a forward().
     * 
     * Without a conversation, the current unit of work is cancelled,
     * or a new one is created if none exists.
     */
    private void returnErrorResponse(HttpServletRequest request,
        HttpServletResponse response, Throwable e,
        int errorCode)
        throws ServletException, IOException {
        UnitOfWork uow = null;
        
        if (null == Conversation.get()) {
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
                try {
                    uow.cancel();
                }
                catch (Exception e2) {
                    log.error(e2.getMessage(), e2);
                }
            }
            else {
                HttpSession session = request.getSession();
                UBuildUser currentUser = (UBuildUser)session.getAttribute("key_current_user");
                uow = UnitOfWork.createAndAudit(currentUser);
            }
        }
                
        response.setStatus(errorCode);
        request.setAttribute("exception", e);
        
        // If output is already committed, the forward is skipped and the client keeps what was
        // already sent.
        if (!response.isCommitted()) {
            request.getRequestDispatcher("/WEB-INF/jsps/errors/exception.jsp")
                .forward(request, response);
        }
    }
    
    private void returnErrorResponse(HttpServletRequest request,
        HttpServletResponse response, 
        Throwable e)
        throws ServletException, IOException {
        this.returnErrorResponse(request, response, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    
    /**
     * pull the class name -- pathInfo is a lot like 
     *   /browser/people/BrowseSearchTask/search
     *   
     * all but the last bit is the class name 
     * 
     * @param pathInfo
     * @return
     */
    private String extractClassName(String pathInfo) {
        int idx = pathInfo.lastIndexOf(SLASH);
        
        // Example: /browser/people/BrowseSearchTask/search becomes
        // com.torrotix.ubuild.web.browser.people.BrowseSearchTask.
        String path = pathInfo.substring(1, idx);
        // change the class to package symbols
        path = path.replaceAll(SLASH, PACKAGE_SEPARATOR);
        // lastly, make it a fully valid class spec;
        path = PACKAGE_PREFIX + path;
        
        return path;
    }

    /**
     * pull the method name -- pathInfo is like 
     *   /browser/people/BrowseSearchTask/search
     *   
     * the last bit is the method name 
     * 
     * @param pathInfo
     * @return
     */
    private String extractMethodName(String pathInfo) {
        int idx = pathInfo.lastIndexOf(SLASH);
        
        // return the bit to the right of the last '/'
        return pathInfo.substring(idx + 1);
    }
    
    
    
    /**
     * Create a UnitOfWork if needed.  Returns true if a UOW needed to be created.
     * @param request
     * @param logMessage
     * @return boolean true if a unit of work was created.
     */
    boolean createUnitOfWorkIfNeeded(HttpServletRequest request, String logMessage) {
        boolean createdUOW = false;

        // Returns false when a unit of work is already bound, so the caller closes only one it
        // created itself.
        if (!UnitOfWork.hasCurrent()) {
            log.trace(logMessage);
            
            UBuildUser currentUser = LoginTasks.getCurrentUser(request);
            UnitOfWork.createAndAudit(currentUser);
            createdUOW = true;
        }
        
        return createdUOW;
    }
    

    /**
     * Sets the user's time zone preference as the JSTL formatting time zone and attaches
     * the date formats to the request context.
     * They can be referenced as request-scoped attributes: shortDateFormat,
     * shortDateTimeFormat and longDateTimeFormat
     * @param request
     */
    void configureDateTimeFormats(HttpServletRequest request) {
        log.trace("Retreiving user-profile TimeZone");
        TimeZone timeZone;
        try {
            timeZone = UBuildUserFactory.getTimeZone();
        }
        catch (PersistenceException e) {
            timeZone = TimeZone.getDefault();
        }
        
        String customTimeZoneFmt = "javax.servlet.jsp.jstl.fmt.timeZone";
        // Sets the JSTL formatting time zone for this request only, so fmt tags show dates in the
        // user's zone.
        Config.set(request, customTimeZoneFmt, timeZone);

        request.setAttribute("shortDateFormat", DateHelper.getInstance().getShortDateFormat());
        request.setAttribute("shortDateTimeFormat", DateHelper.getInstance().getShortDateTimeFormat());
        request.setAttribute("longDateTimeFormat", DateHelper.getInstance().getLongDateTimeFormat());
    }
}
