/*
 * Builds the breadcrumb trail for a single report and forwards to the "report" JSP, both for
 * creating and for viewing a report. Creating first asserts the REPORT_CREATE permission. It then
 * stores the teams that SecurityHelper offers for creating resources as "teamSpaceList". Viewing
 * does neither step. No fallback URL is given for a missing conversation.
 */
package com.torrotix.ubuild.web.reporting;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ReportTasks extends BaseTasks implements Trailable {

    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = new BreadCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Reporting"),
            new ReportingTasks().methodUrl("viewReportList")));

        // The trail always starts with the Reporting crumb. A non-blank reportName parameter adds
        // a crumb that links back to viewReport for that report; otherwise an unlinked "NewReport"
        // crumb is added.
        String reportName = request.getParameter("reportName");
        if (StringUtils.isNotBlank(reportName)) {
            trail.add(new BreadCrumb(TranslateMessage.translate(reportName),
                    methodUrl("viewReport") + "?reportName=" + URLEncoder.encode(reportName, StandardCharsets.UTF_8)));
        }
        else {
            trail.add(new BreadCrumb(TranslateMessage.translate("NewReport"), null));
        }

        return trail;
    }

    @Override
    public String getConversationNotFoundUrl() {
        return null;
    }

    public DynamicResponse newReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The permission check runs before the team lookup and the forward.
        Authority.getInstance().assertPermission(UBuildAction.REPORT_CREATE);

        List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();
        request.setAttribute("teamSpaceList", teamList);

        return new ForwardResponse(jspUrl("report"));
    }

    public DynamicResponse viewReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return new ForwardResponse(jspUrl("report"));
    }

}
