/*
 * Builds the breadcrumb trails shown for UI pages, with one static factory per page or page
 * family. Each trail is an ArrayList of BreadCrumb label-and-link pairs, ordered from the
 * outermost section to the current page. Deeper trails call a shallower factory and then append
 * crumbs, so an open agent yields Agents, AgentList, then the agent's name. The root of each chain
 * constructs a fresh list, so a caller can change the returned trail without affecting any other
 * caller. Labels come from TranslateMessage keys or entity names, and links come from Tasks
 * methodUrl calls, literal paths or empty strings.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.schedule.Schedule;
import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.web.admin.SystemTasks;
import com.torrotix.ubuild.web.admin.agentpool.AgentPoolTasks;
import com.torrotix.ubuild.web.admin.codestation2.CodestationTasks;
import com.torrotix.ubuild.web.admin.license.LicenseTasks;
import com.torrotix.ubuild.web.admin.project.template.ProjectTemplateTasks;
import com.torrotix.ubuild.web.admin.script.job.JobPreConditionScriptTasks;
import com.torrotix.ubuild.web.admin.script.postprocess.PostProcessScriptTasks;
import com.torrotix.ubuild.web.admin.script.step.StepPreConditionScriptTasks;
import com.torrotix.ubuild.web.admin.security.TeamTasks;
import com.torrotix.ubuild.web.admin.security.UserTasks;
import com.torrotix.ubuild.web.admin.security.authentication.AuthenticationRealmTasks;
import com.torrotix.ubuild.web.admin.security.authorization.AuthorizationRealmTasks;
import com.torrotix.ubuild.web.admin.serversettings.ServerSettingsTasks;
import com.torrotix.ubuild.web.admin.workdir.WorkDirScriptTasks;
import com.torrotix.ubuild.web.currentactivity.CurrentActivityTasks;
import com.torrotix.ubuild.web.dashboard.DashboardTasks;
import com.torrotix.ubuild.web.dashboard.UserProfileTasks;
import com.torrotix.ubuild.web.project.ProjectTasks;
import com.torrotix.ubuild.web.search.SearchTasks;

import java.util.ArrayList;

/**
 * Static factory class for breadcrumb lists.
 */
public class BreadCrumbTrail 
extends ArrayList<BreadCrumb> {
    /**
     * A fixed serial version id, because ArrayList is Serializable and this subclass inherits
     * that.
     */
    private static final long serialVersionUID = 1L;

    public static final String SEPARATOR = ">>";

    /**
     * A one-crumb root trail whose link is DashboardTasks' static viewDashboard URL;
     * createOpenProjectTrail builds on it, so every project trail begins with this crumb.
     */
    public static BreadCrumbTrail createDashboardCrumbTrail() {
        BreadCrumbTrail trail = new BreadCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("Projects"), 
                DashboardTasks.methodUrl("viewDashboard")));

        return trail;
    }
    
    /**
     * A standalone one-crumb trail. Here methodUrl is called on a new CodestationTasks instance
     * with a second argument of false, instead of the static or one-argument forms used elsewhere.
     */
    public static BreadCrumbTrail createCodestationCrumbTrail() {
        BreadCrumbTrail trail = new BreadCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("CodeStation"), 
                new CodestationTasks().methodUrl("viewList", false)));

        return trail;
    }
    
    /**
     * A one-crumb root for the project template list, built the same way as the CodeStation trail.
     */
    public static BreadCrumbTrail createTemplateCrumbTrail() {
        BreadCrumbTrail trail = new BreadCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("Templates"), 
                new ProjectTemplateTasks().methodUrl("viewList", false)));

        return trail;
    }

    //---Project Links-----------------------------------------------------------------------------

    public static BreadCrumbTrail createSystemCrumbTrail() {
        // The root of every System-section trail. The repository, schedule, settings, script,
        // notification template, authorization, authentication, import/export and license trails
        // all start by calling this method, so changing this crumb changes each of them.
        BreadCrumbTrail trail = new BreadCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("System"), 
                new SystemTasks().methodUrl("viewIndex")));

        return trail;
    }
    
    /**
     * A one-crumb Users trail that uses the one-argument methodUrl form; the realm overload below
     * falls back to it.
     */
    public static BreadCrumbTrail createUsersCrumbTrail() {
        BreadCrumbTrail trail = new BreadCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("Users"), 
                new UserTasks().methodUrl("viewUsers")));
        
        return trail;
    }
    
    /**
     * When realm is null, this delegates to the no-argument overload. Otherwise the Users link
     * carries the realm id as a query parameter: for a realm with id 7, the link is
     * methodUrl("viewUsers", false) followed by "?authenticationRealmId=7". Either way the trail
     * has exactly one crumb.
     */
    public static BreadCrumbTrail createUsersCrumbTrail(
            AuthenticationRealm realm) {
        BreadCrumbTrail trail;
        
        if (realm == null) {
            trail = createUsersCrumbTrail();
        }
        else {
            trail = new BreadCrumbTrail();

            trail.add(new BreadCrumb(TranslateMessage.translate("Users"), 
                    new UserTasks().methodUrl("viewUsers", false) + "?"
                    + "authenticationRealmId" + "=" + realm.getId()));
        }
            
        return trail;
    }
    
    /**
     * A one-crumb Teams trail that does not depend on any other root.
     */
    public static BreadCrumbTrail createTeamsCrumbTrail() {
        BreadCrumbTrail trail = new BreadCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("Teams"), 
                new TeamTasks().methodUrl("viewTeams")));
        
        return trail;
    }

    /**
     * The Dashboard crumb plus one crumb for the project, two crumbs in all. Only a null name
     * falls back to the translated NewProject label; an empty name is kept as it is. The link
     * always includes the projectId parameter, including for the NewProject fallback.
     */
    public static BreadCrumbTrail createOpenProjectTrail(Project project) {
        BreadCrumbTrail trail = createDashboardCrumbTrail();

        String name = project.getName();
        if (name == null) {
            name = TranslateMessage.translate("NewProject");
        }
        trail.add(new BreadCrumb(name, 
                ProjectTasks.methodUrl("viewDashboard") + "?" + "projectId" + "="
                        + project.getId()));

        return trail;
    }
    
    //---Repository Links--------------------------------------------------------------------------
    
    public static BreadCrumbTrail createOpenRepositoriesCrumbTrail(Repository rep) {
        // Extends the Repositories trail with the repository's own crumb. A null name gets the
        // NewRepository label and an empty link with no id. Any non-null name, even an empty one,
        // links to viewRepository with the id appended, so id 12 gives
        // ".../viewRepository?repositoryId=12".
        BreadCrumbTrail trail = createRepositoriesCrumbTrail();
        
        String name = rep.getName();
        if (name == null) {
            name = TranslateMessage.translate("NewRepository");
            trail.add(new BreadCrumb(name, ""));
        }
        else {
            trail.add(new BreadCrumb(name, 
                    "/tasks/admin/repository/RepositoryTasks/viewRepository?repositoryId="
                    + rep.getId()));
        }
        
        return trail;
    }
    
    /**
     * The System root plus the repository list, linked by a literal path instead of a Tasks
     * methodUrl.
     */
    public static BreadCrumbTrail createRepositoriesCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("Repositories"), 
                "/tasks/admin/repository/RepositoryTasks/viewList"));

        return trail;
    }
    
    /**
     * The project trail plus a JobConfig crumb with an empty link, three crumbs in all.
     */
    public static BreadCrumbTrail createJobConfigTrail(Project project) {
        BreadCrumbTrail trail = createOpenProjectTrail(project);
        
        trail.add(new BreadCrumb(TranslateMessage.translate("JobConfig"), ""));
        
        return trail;
    }

    /**
     * The same shape as the job config trail, ending in a SourceConfig crumb with an empty link.
     */
    public static BreadCrumbTrail createSourceConfigTrail(Project project) {
        BreadCrumbTrail trail = createOpenProjectTrail(project);
        
        trail.add(new BreadCrumb(TranslateMessage.translate("SourceConfig"), ""));
        
        return trail;
    }
    
    //---Agent Tab Links---------------------------------------------------------------------------

    public static BreadCrumbTrail createAgentsTabCrumbTrail() {
        // The root of the agent tab trails; the broker, agent list and agent pool trails all
        // extend it.
        BreadCrumbTrail trail = new BreadCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("Agents"), 
                "/tasks/admin/agent/AgentTasks/viewList"));
        
        return trail;
    }

    /**
     * The Agents root plus a Broker crumb that links to the literal broker view path.
     */
    public static BreadCrumbTrail createAdminBrokerCrumbTrail() {
        BreadCrumbTrail trail = createAgentsTabCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("Broker"), 
                "/tasks/admin/broker/BrokerTasks/viewBroker"));
        
        return trail;
    }

    /**
     * The Agents root plus an AgentList crumb; both crumbs link to the same literal viewList path.
     */
    public static BreadCrumbTrail createAdminAgentsCrumbTrail() {
        BreadCrumbTrail trail = createAgentsTabCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("AgentList"), 
                "/tasks/admin/agent/AgentTasks/viewList"));
        
        return trail;
    }

    /**
     * Builds three crumbs: Agents, AgentList, then the agent. A null name gives the translated
     * NewAgent label with an empty link. Otherwise the id is passed as agent_id, so id 5 gives
     * ".../viewAgent?agent_id=5".
     */
    public static BreadCrumbTrail createOpenAgentsCrumbTrail(Agent agent) {
        BreadCrumbTrail trail = createAdminAgentsCrumbTrail();

        String name = agent.getName();
        if (name == null) {
            name = TranslateMessage.translate("NewAgent");
            trail.add(new BreadCrumb(name, ""));
        }
        else {
            trail.add(new BreadCrumb(name, 
                    "/tasks/admin/agent/AgentTasks/viewAgent?agent_id=" + agent.getId()));
        }

        return trail;
    }

    /**
     * The Agents root plus the agent pool list, linked through methodUrl on a new AgentPoolTasks
     * instance with false.
     */
    public static BreadCrumbTrail createAdminAgentPoolsCrumbTrail() {
        BreadCrumbTrail trail = createAgentsTabCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("AgentPools"), 
                new AgentPoolTasks().methodUrl("viewAgentPoolList", false)));
        
        return trail;
    }

    /**
     * Appends the pool's crumb, whose link is empty in every case. Unlike the project and agent
     * trails, both null and zero-length names fall back to the NewAgentPool label.
     */
    public static BreadCrumbTrail createOpenAgentPoolsCrumbTrail(
            AgentPool agentPool) {
        BreadCrumbTrail trail = createAdminAgentPoolsCrumbTrail();
        
        String name = agentPool.getName();
        
        if ((name == null) || (name.length() == 0)) {
            name = TranslateMessage.translate("NewAgentPool"); 
        }
        
        trail.add(new BreadCrumb(name, ""));
        
        return trail;
    }
    
    //---System Schedule Links---------------------------------------------------------------------

    public static BreadCrumbTrail createSystemSchedulesCrumbTrail() {
        // The System root plus the schedule list at a literal path; the open-schedule trail
        // extends it.
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("Schedules"), 
                "/tasks/admin/schedules/ScheduleTasks/viewList"));

        return trail;
    }

    /**
     * Builds three crumbs ending in the schedule, whose link is empty. Null or empty names fall
     * back to the NewSchedule key. The chosen name, whether the fallback or one the user entered,
     * is then passed through translate before it becomes the label.
     */
    public static BreadCrumbTrail createOpenSchedulesCrumbTrail(
            Schedule schedule) {
        BreadCrumbTrail trail = createSystemSchedulesCrumbTrail();

        String name = schedule.getName();
        
        if ((name == null) || (name.length() == 0)) {
            name = TranslateMessage.translate("NewSchedule");
        }

        trail.add(new BreadCrumb(TranslateMessage.translate(name), ""));

        return trail;
    }
    
    //---System Settings Links---------------------------------------------------------------------
    
    public static BreadCrumbTrail createSystemMailServerCrumbTrail() {
        // The System root plus a MailServer crumb with an empty link.
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("MailServer"), ""));

        return trail;
    }
    
    /**
     * The System root plus an XMPP crumb that links to a literal IM settings path.
     */
    public static BreadCrumbTrail createSystemXmppIMSettingsCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("XMPP"), 
                "/tasks/admin/im/IMTasks/viewXmppIMSettings"));

        return trail;
    }

    /**
     * The System root plus ServerSettings, linked through a new ServerSettingsTasks instance with
     * false.
     */
    public static BreadCrumbTrail createSystemServerSettingsCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("ServerSettings"), 
                new ServerSettingsTasks().methodUrl("viewServerSettings", false)));

        return trail;
    }

    /**
     * A ProxySettings crumb with an empty link, under the System root.
     */
    public static BreadCrumbTrail createSystemProxySettingsCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("ProxySettings"), ""));

        return trail;
    }
    
    /**
     * A Scripts crumb with an empty link, under the System root. The script list trails below do
     * not build on it; each starts again from the System root, so each has two crumbs, not three.
     */
    public static BreadCrumbTrail createScriptsCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("Scripts"), ""));

        return trail;
    }

  //---System Scripts Links-----------------------------------------------------------------------
    
    public static BreadCrumbTrail createWorkDirScriptListCrumbTrail() {
        // The System root plus the work directory script list, which links to viewList. The
        // precondition and post-processing trails instead link to viewScriptList on their own
        // Tasks classes.
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("WorkDirScripts"), 
                new WorkDirScriptTasks().methodUrl("viewList", false)));

        return trail;
    }
    
    public static BreadCrumbTrail createJobPreConditionScriptListCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("JobPreConditionScripts"), 
                new JobPreConditionScriptTasks().methodUrl("viewScriptList", false)));

        return trail;
    }
    
    /**
     * The step precondition script list, in the same two-crumb shape as the job precondition trail
     * above.
     */
    public static BreadCrumbTrail createStepPreConditionScriptListCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("StepPreConditionScripts"), 
                new StepPreConditionScriptTasks().methodUrl("viewScriptList", false)));

        return trail;
    }
    
    /**
     * The post-processing script list, also two crumbs, linked through a new
     * PostProcessScriptTasks instance.
     */
    public static BreadCrumbTrail createPostProcessingScriptListCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("PostProcessingScripts"), 
                new PostProcessScriptTasks().methodUrl("viewScriptList", false)));

        return trail;
    }
    
  //---Notification Templates Links---------------------------------------------------------------------
    
    public static BreadCrumbTrail createAdminTemplatesCrumbTrail() {
        // The System root plus the notification template list at a literal path; the open-template
        // trail extends it.
        BreadCrumbTrail trail = createSystemCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("NotificationTemplates"), 
                "/tasks/admin/templates/TemplateTasks/viewList"));
        
        return trail;
    }  

    /**
     * Builds three crumbs ending in the template, whose link is empty. Null or empty names fall
     * back to NewNotificationTemplate, and a real name is used untranslated.
     */
    public static BreadCrumbTrail createOpenTemplatesCrumbTrail(
            Template template) {
        BreadCrumbTrail trail = createAdminTemplatesCrumbTrail();
        
        String name = template.getName();
        
        if ((name == null) || (name.length() == 0)) {
            name = TranslateMessage.translate("NewNotificationTemplate");
        }
        
        trail.add(new BreadCrumb(name, ""));
        return trail;
    }
    //---Default Security Settings Links---------------------------------------------------------

    public static BreadCrumbTrail createSystemAuthorizationCrumbTrail() {
        // The System root plus the Authorization crumb; the new-realm, specific-realm and
        // view-realm authorization trails all extend it.
        BreadCrumbTrail trail = createSystemCrumbTrail();
        BreadCrumb crumb = new BreadCrumb(TranslateMessage.translate("Authorization"), 
                new AuthorizationRealmTasks().methodUrl("viewList"));

        trail.add(crumb);
        return trail;
    }

    /**
     * Adds the realm type selection crumb, linked to viewTypes, for three crumbs in all.
     */
    public static BreadCrumbTrail createSystemAuthorizationNewRealmCrumbTrail() {
        BreadCrumbTrail trail = createSystemAuthorizationCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("NewAuthorizationRealm"), 
                new AuthorizationRealmTasks().methodUrl("viewTypes")));

        return trail;
    }

    /**
     * Builds four crumbs: System, Authorization, NewAuthorizationRealm, then the unqualified realm
     * type, shown untranslated and linked to newAuthorizationRealm.
     */
    public static BreadCrumbTrail createSystemAuthorizationNewRealmCrumbTrail(
            String realmType) {
        // Keeps only the text after the last dot: "a.b.SomeRealm" becomes "SomeRealm". A value
        // with no dot stays whole, because lastIndexOf returns -1 and the substring starts at 0. A
        // null realmType throws NullPointerException here.
        realmType = realmType.substring(realmType.lastIndexOf(".") + 1);

        BreadCrumbTrail trail = createSystemAuthorizationNewRealmCrumbTrail();

        trail.add(new BreadCrumb(realmType, 
                new AuthorizationRealmTasks().methodUrl("newAuthorizationRealm")));

        return trail;
    }

    /**
     * Delegates directly, so a specific realm shows the same four crumbs as a new realm of that
     * type.
     */
    public static BreadCrumbTrail createSystemAuthorizationSpecificRealmCrumbTrail(
            String realmType) {
        return createSystemAuthorizationNewRealmCrumbTrail(realmType);
    }
    
    /**
     * The System and Authorization crumbs, then the realm name as given, untranslated, linked to
     * viewAuthorizationRealm with no id in the link.
     */
    public static BreadCrumbTrail createSystemAuthorizationViewRealm(
            String realmName) {
        BreadCrumbTrail trail = createSystemAuthorizationCrumbTrail();
        
        trail.add(new BreadCrumb(realmName, 
                new AuthorizationRealmTasks().methodUrl("viewAuthorizationRealm")));
        
        return trail;
    }


    
    //---Default Security Settings Links---------------------------------------------------------

    public static BreadCrumbTrail createSystemAuthenticationCrumbTrail() {
        // The root of the primary authentication trails. The secondary trails do not extend it;
        // they start from the System root with their own SecondaryAuthentication crumb.
        BreadCrumbTrail trail = createSystemCrumbTrail();
        
        BreadCrumb crumb = new BreadCrumb(TranslateMessage.translate("Authentication"), 
                new AuthenticationRealmTasks().methodUrl("viewList"));

        trail.add(crumb);
        return trail;
    }
    
    /**
     * The parallel root for secondary authentication, extended by the secondary new, specific and
     * view trails below.
     */
    public static BreadCrumbTrail createSystemSecondaryAuthenticationCrumbTrail() {
        BreadCrumbTrail trail = createSystemCrumbTrail();
        
        BreadCrumb crumb = new BreadCrumb(TranslateMessage.translate("SecondaryAuthentication"), 
                new AuthenticationRealmTasks().methodUrl("viewSecondaryList"));

        trail.add(crumb);
        return trail;
    }
    
    public static BreadCrumbTrail createSystemAuthenticationNewAuthenticationRealmCrumbTrail() {
        BreadCrumbTrail trail = createSystemAuthenticationCrumbTrail();
        
        BreadCrumb crumb = new BreadCrumb(TranslateMessage.translate("NewAuthenticationRealm"), 
                new AuthenticationRealmTasks().methodUrl("viewTypes"));
        
        trail.add(crumb);
        return trail;
    }
    
    public static BreadCrumbTrail createSystemSecondaryAuthenticationNewAuthenticationRealmCrumbTrail() {
        BreadCrumbTrail trail = createSystemSecondaryAuthenticationCrumbTrail();
        
        BreadCrumb crumb = new BreadCrumb(TranslateMessage.translate("NewSecondaryAuthenticationRealm"), 
                new AuthenticationRealmTasks().methodUrl("viewSecondaryTypes"));
        
        trail.add(crumb);
        return trail;
    }

    /**
     * Strips the package prefix the same way as the authorization overload ("a.b.X" becomes "X").
     * It then yields four crumbs: System, Authentication, NewAuthenticationRealm, and the type
     * linked to newAuthenticationRealm.
     */
    public static BreadCrumbTrail createSystemAuthenticationSpecificAuthenticationRealmCrumbTrail(String realmType) {
        realmType = realmType.substring(realmType.lastIndexOf(".") + 1);

        BreadCrumbTrail trail = createSystemAuthenticationNewAuthenticationRealmCrumbTrail();

        BreadCrumb crumb = new BreadCrumb(realmType, 
                new AuthenticationRealmTasks().methodUrl("newAuthenticationRealm"));

        trail.add(crumb);
        return trail;
    }
    
    /**
     * The secondary counterpart of the trail above, taking each crumb and link from the secondary
     * variants.
     */
    public static BreadCrumbTrail createSystemSecondaryAuthenticationSpecificAuthenticationRealmCrumbTrail(String realmType) {
        realmType = realmType.substring(realmType.lastIndexOf(".") + 1);

        BreadCrumbTrail trail = createSystemSecondaryAuthenticationNewAuthenticationRealmCrumbTrail();

        BreadCrumb crumb = new BreadCrumb(realmType, 
                new AuthenticationRealmTasks().methodUrl("newSecondaryAuthenticationRealm"));

        trail.add(crumb);
        return trail;
    }

    /**
     * The System and Authentication crumbs, then the realm name passed through translate. The
     * secondary view below shows the name untranslated instead.
     */
    public static BreadCrumbTrail createSystemAuthenticationViewAuthenticationRealm(
            String realmName) {
        BreadCrumbTrail trail = createSystemAuthenticationCrumbTrail();

        BreadCrumb crumb = new BreadCrumb(TranslateMessage.translate(realmName), 
                new AuthenticationRealmTasks().methodUrl("viewAuthenticationRealm"));
        
        trail.add(crumb);
        return trail;
    }
    
    public static BreadCrumbTrail createSystemSecondaryAuthenticationViewAuthenticationRealm(
            String realmName) {
        BreadCrumbTrail trail = createSystemSecondaryAuthenticationCrumbTrail();

        BreadCrumb crumb = new BreadCrumb(realmName, 
                new AuthenticationRealmTasks().methodUrl("viewSecondaryAuthenticationRealm"));

        trail.add(crumb);
        return trail;
    }

    //---Import/Export Links---------------------------------------------------------------------

    public static BreadCrumbTrail createImportExportCrumbTrail() {
        // An ImportExport crumb with an empty link, under the System root.
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("ImportExport"), ""));

        return trail;
    }
    
    //---Licenses Links----------------------------------------------------------------------------
    
    public static BreadCrumbTrail createSystemLicenseCrumbTrail() {
        // The System root plus Licenses, linked through the viewUsers method URL of a new
        // LicenseTasks instance.
        BreadCrumbTrail trail = createSystemCrumbTrail();

        trail.add(new BreadCrumb(TranslateMessage.translate("Licenses"), new LicenseTasks().methodUrl("viewUsers")));

        return trail;
    }
    
    //---Your Profile Links------------------------------------------------------------------------
    
    public static BreadCrumbTrail createYourProfileCrumbTrail() {
        // A one-crumb profile trail linked to UserProfileTasks' static viewCurrentUser URL.
        BreadCrumbTrail trail = new BreadCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("UserProfile"), 
                UserProfileTasks.methodUrl("viewCurrentUser")));
        
        return trail;
    }   
    
    //---Current Activity Links------------------------------------------------------------------------
    
    public static BreadCrumbTrail createCurrentActivityCrumbTrail() {
        // A one-crumb current activity trail that does not depend on any other root.
        BreadCrumbTrail trail = new BreadCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("CurrentActivity"), 
                CurrentActivityTasks.methodUrl("viewCurrentActivity")));
        
        return trail;
    }
    
    //---Search Links------------------------------------------------------------------------
    
    public static BreadCrumbTrail createSearchCrumbTrail() {
        // A one-crumb search trail linked to SearchTasks' static viewSearch URL.
        BreadCrumbTrail trail = new BreadCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("Search"), 
                SearchTasks.methodUrl("viewSearch")));
        
        return trail;
    }
}
