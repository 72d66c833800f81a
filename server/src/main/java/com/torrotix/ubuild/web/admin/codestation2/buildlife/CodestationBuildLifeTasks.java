/*
 * Admin-area version of the codestation build life tasks. It builds URLs for its own methods,
 * adding the conversation id when asked. Its breadcrumb trail runs from the codestation root
 * through the build life's project to the build life itself. Its list action closes the
 * conversation and hands over to the admin project task list. Its request attributes mirror the
 * admin project tasks, so both admin task classes are named on every page.
 */
package com.torrotix.ubuild.web.admin.codestation2.buildlife;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLife;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.web.admin.codestation2.CodestationTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.SecureTask;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CodestationBuildLifeTasks extends
        com.torrotix.ubuild.web.codestation2.buildlife.CodestationBuildLifeTasks
        implements SecureTask {

    // **********************************************************************************************
    // CLASS
    // **********************************************************************************************
    private static final Logger log = Logger.getLogger(CodestationBuildLifeTasks.class);

    public static final String CS_BUILD_LIFE_PROP_SEQ = "csBuildLifePropSeq";
    public static final String CS_BUILD_LIFE_PROP = "csBuildLifeProp";

    /**
     * Generate a URL that refers to the specified method.
     *
     * @param method The method.
     * @return The URL.
     */
    public static String methodUrl(String method) {
        // Shorthand that always asks for the conversation id to be appended when a usable
        // conversation exists.
        return methodUrl(method, true);
    }

    /**
     * Generate a URL that refers to the specified method.
     *
     * @param method The method.
     * @param withConversation Should the conversation data be included?
     * @return The URL.
     */
    public static String methodUrl(String method, boolean withConversation) {
        // The base URL is the controller's URL for this class plus the method name, for example
        // .../viewList.
        String result = ControllerServlet.classUrl(CodestationBuildLifeTasks.class) + "/" + method;
        Conversation conversation = Conversation.get();

        // The cid is added only when requested and a conversation exists that is not marked for
        // close, so with cid 7 the example becomes .../viewList?cid=7. Passing false gives a URL
        // with no query, which lets callers append their own ?name=value.
        if (withConversation && conversation != null && !conversation.isMarkedForClose()) {
            result += "?cid=" + conversation.getCid();
        }

        return result;
    }

    // **********************************************************************************************
    // INSTANCE
    // **********************************************************************************************

    /**
     * Constructor
     */
    public CodestationBuildLifeTasks() {
        super();
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createCodestationCrumbTrail();

        try {
            // A null build life means none is tied to the request, and that case gets a single
            // crumb with no link.
            CodestationBuildLife bl = getCodestationBuildLife(request, false);

            if (bl != null) {
                // The project crumb is added first so the trail reads codestation root, then
                // project, then build life.
                CodestationProject project = (CodestationProject) bl.getCodestationProject();

                trail.add(new BreadCrumb(project.getName(),
                        new CodestationTasks().methodUrl("viewCodestationProject", false) + "?"
                                + "codestationProjectId"
                                + "=" + project.getId()));

                String name = bl.getStamp();
                // A build life without a stamp is labelled with the translated placeholder.
                if(name == null) {
                    name = TranslateMessage.translate("NewBuildLife");
                }
                trail.add(new BreadCrumb(name, methodUrl("viewCodestationBuildLife", false) + "?"
                        + "codestationBuildLifeId" + "=" + bl.getId()));
            }
            else {
                trail.add(new BreadCrumb(TranslateMessage.translate("NewBuildLife"), null));
            }
        }
        catch (Exception e) {
            // Crumbs added before the failure stay in the returned trail, and only the exception's
            // text is logged.
            log.error("Unable to generate breadcrumb path: " + e.toString());
        }

        return trail;
    }

    @Override
    public DynamicResponse viewList(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The conversation is committed and closed before forwarding to the list action of the
        // admin project tasks.
        getOrBeginConversation(request).commitAndClose();
        return new ForwardResponse(new CodestationTasks().methodUrl("viewList"));
    }

    @Override
    protected void setCommonAttributes(HttpServletRequest request) {
        // These are the same attribute names set by the admin CodestationTasks, with the two class
        // names in swapped roles, so either page can reach both admin task classes.
        request.setAttribute("taskClass", CodestationTasks.class.getName());
        request.setAttribute("buildLifeTaskClass", getClass().getName());
        request.setAttribute("selectedTab", "administration");
    }

    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
        // no permission check
    }
}
