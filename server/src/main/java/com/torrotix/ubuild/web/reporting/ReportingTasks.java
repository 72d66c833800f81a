/*
 * Shows the report list. It stores the teams that SecurityHelper returns for creating resources as
 * "teamSpaceList", then forwards to the "reportList" JSP. Its trail holds only the Reporting
 * crumb, which ReportTasks also uses as the first crumb of its own trail. No fallback URL is given
 * for a missing conversation.
 */
package com.torrotix.ubuild.web.reporting;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.security.TeamSpace;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Trailable;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportingTasks extends BaseTasks implements Trailable {
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = new BreadCrumbTrail();
        trail.add(new BreadCrumb(TranslateMessage.translate("Reporting"), methodUrl("viewReportList")));
        return trail;
    }

    @Override
    public String getConversationNotFoundUrl() {
        return null;
    }

    public DynamicResponse viewReportList(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Unlike ReportTasks.newReport, this lookup is not preceded by a REPORT_CREATE check.
        List<TeamSpace> teamList = new SecurityHelper().getAllTeamsForCreatingResource();
        request.setAttribute("teamSpaceList", teamList);

        return new ForwardResponse(jspUrl("reportList"));
    }
}
