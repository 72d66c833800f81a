/*
 * Admin-area version of the codestation project tasks that keeps the inherited task behaviour and
 * replaces only the breadcrumb trail and the attributes put on each request. The trail starts from
 * the shared codestation trail. When the project for the request can be loaded, it gets one crumb
 * that links back to that project's view. The request attributes name this class and the admin
 * build life task class under the administration tab, so the admin pages refer to each other.
 */
package com.torrotix.ubuild.web.admin.codestation2;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.web.admin.codestation2.buildlife.CodestationBuildLifeTasks;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class CodestationTasks extends com.torrotix.ubuild.web.codestation2.CodestationTasks
        implements SecureTask, Trailable, ConversationLifecycleSupport {

    public static final String KEY_ALL_ROLES = "keyAllRoles";
    public static final String KEY_ALL_ACTIONS = "keyAllActions";
    public static final String KEY_SUMMARY = "keySummary";

    public static final String PARAM_PERM_ID = "permId";
    public static final String PARAM_RESOURCE_TYPE = "resourceType";
    public static final String PARAM_RESOURCE_ID = "resourceId";
    public static final String PARAM_RESOURCE_ACTION = "resourceAction";
    public static final String PARAM_ROLE_ID = "roleId";

    public static final String CS_PROJECT_PROP_SEQ = "csProjectPropSeq";
    public static final String CS_PROJECT_PROP = "csProjectProp";

    private static final Logger log = Logger.getLogger(CodestationTasks.class);

    /**
     * Constructor
     */
    public CodestationTasks() {
        super();
    }

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // The base trail is built before the lookup, so it is still returned when loading the
        // project throws.
        BreadCrumbTrail trail = BreadCrumbTrail.createCodestationCrumbTrail();

        String name = null;

        try {
            CodestationProject cp = getCodestationProject(request, true);
            name = cp.getName();
            // A project with a null or empty name, such as one not yet named, is labelled with the
            // translated placeholder instead.
            if(name == null || name.length() == 0) {
                name = TranslateMessage.translate("NewCodeStationProject");
            }

            // The link is the inherited URL for viewCodestationProject without conversation data,
            // followed by one query parameter carrying the project id.
            trail.add(new BreadCrumb(name,
                    methodUrl("viewCodestationProject", false) + "?"
                            + "codestationProjectId" + "=" + cp.getId()));

        } catch(Exception e) {
            // ignored, the trail is returned without the project crumb
        }

        return trail;
    }

    @Override
    protected void setCommonAttributes(HttpServletRequest request) {
        // getClass is used, so a subclass of this task reports its own class name here.
        request.setAttribute("taskClass", getClass().getName());
        request.setAttribute("buildLifeTaskClass", CodestationBuildLifeTasks.class.getName());
        request.setAttribute("selectedTab", "administration");
    }

    @Override
    public void assertPermission() throws AuthorizationRuntimeException {
        // no permission check
    }

}
