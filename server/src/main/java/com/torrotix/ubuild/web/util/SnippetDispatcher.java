/*
 * Calls a snippet action by name through reflection. The name comes from the "snippet_method"
 * request parameter or from the caller, and must match a public method on the snippet's class that
 * takes one HttpServletRequest. A single instance, built in the static initializer, backs the
 * static call methods. Each reflection failure, including an exception thrown by the invoked
 * method, is rethrown wrapped in SnippetException.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.air.i18n.TranslateMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

public class SnippetDispatcher {
    private static SnippetDispatcher self;
    
    static {
        self = new SnippetDispatcher();
    }
    
    /**
     * The caller is saying, dispatch the appropriate method to 
     * the object passed in. The caller should have ensured that the call 
     * has passed the hidden parameter "snippet_method" with the appropriate value.
     * @param snippet
     * @param request
     */
    public static void call(SnippetBase snippet, HttpServletRequest request) throws SnippetException {
        self.call0(snippet, request);
    }

    public static void call(SnippetBase snippet, String methodName, HttpServletRequest request) throws SnippetException {
        self.call0(snippet, methodName, request);
    }
    
    private SnippetDispatcher() {
        super();
    }
    
    public void call0(SnippetBase snippet, HttpServletRequest request) throws SnippetException {
        String methodName = request.getParameter(SnippetBase.SNIPPET_METHOD);
        call0(snippet, methodName, request);
    }
    
    public void call0(SnippetBase snippet, String methodName, HttpServletRequest request) throws SnippetException {
        // A null name fails with a translated message before any lookup. An empty or unknown name
        // fails in getMethod instead.
        if (methodName == null) {
            throw new SnippetException(TranslateMessage.translate("NoSnippetMethodSpecifiedError"));
        }
        try {
            // getMethod finds only public methods, inherited ones included, with exactly
            // HttpServletRequest as the parameter type. The method's return value is discarded.
            Method method = snippet.getClass().getMethod(methodName, new Class[] {HttpServletRequest.class});
            method.invoke(snippet, new Object[] {request});
            
        }
        catch (NoSuchMethodException e) {
            throw new SnippetException(e);
        }
        catch (IllegalArgumentException e) {
            throw new SnippetException(e);
        }
        catch (IllegalAccessException e) {
            throw new SnippetException(e);
        }
        catch (InvocationTargetException e) {
            throw new SnippetException(e);
        }
    }
}
