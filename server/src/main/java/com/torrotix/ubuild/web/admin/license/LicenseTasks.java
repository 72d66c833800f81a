/*
 * Serves the system-admin license pages: viewUsers compares the committer licenses the license
 * server reports as available with how many repository committers need one, and viewUsersOverTime
 * builds a committer history for a date range next to that same available figure. Both handlers
 * close the current conversation, read the license path from the stored server settings, get a
 * LicenseControl for it from the RCLManager singleton, and hand their results to a JSP through
 * request attributes.
 */
package com.torrotix.ubuild.web.admin.license;

import com.ibm.rcl.ibmratl.LicenseControl;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.repositoryusers.RepositoryCommitter;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.reporting.committers.CommitterReporting;
import com.torrotix.ubuild.reporting.committers.CommittersForDate;
import com.torrotix.ubuild.services.license.rcl.RCLLicenseService;
import com.torrotix.ubuild.services.license.rcl.RCLManager;
import com.torrotix.ubuild.services.license.rcl.UCBLicenseType;
import com.torrotix.ubuild.services.repositoryusers.RepositoryUsersService;
import com.torrotix.ubuild.web.admin.SystemAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LicenseTasks extends SystemAdminSecured implements SecureTask, Trailable, ConversationLifecycleSupport {

    private static final Logger log = Logger.getLogger(LicenseTasks.class);
    
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // create a crumb trail starting with system link
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemLicenseCrumbTrail();
        return trail;
    }

    @SuppressWarnings("unused")
    public DynamicResponse viewUsers(HttpServletRequest request, HttpServletResponse response) 
    throws Exception {
        // Closes the current conversation, beginning one first if none exists, so this read-only
        // page carries no conversation state.
        getOrBeginConversation(request).close();

        RCLLicenseService licenseService = RCLLicenseService.getInstance();
        
        // Get RCL Server information
        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
    
            RCLManager licenseManager = RCLManager.getInstance();
            
            LicenseControl licenseControl = licenseManager.getLicenseControl(settings.getRclLicensePath());
            
            int licensesAvailable = 0;

            String rclLicensePath = settings.getRclLicensePath();
            // The license server is queried only for a real license path; a blank path or the
            // "#DEV_MODE#" marker leaves licensesAvailable at 0, even though getLicenseControl has
            // already been called with that path.
            if (!StringUtils.isBlank(rclLicensePath) && !StringUtils.equals(rclLicensePath, "#DEV_MODE#")) {
                licensesAvailable = licenseManager.getAvailableLicenses(UCBLicenseType.COMMITTER.
                        getFeatureString(), licenseControl);
            }
            request.setAttribute("licensesAvailable", licensesAvailable);
            
        } catch (PersistenceException e) {
            // Only logged: the page still renders without a licensesAvailable attribute, and the
            // committer count below still runs.
            log.error("Unable to get RCL server information.", e);
        }
        
        // Count the committers who need a license
        int licensesNeeded = 0;

        RepositoryCommitter[] committers = RepositoryUsersService.getInstance().getCommitterArrayByLicenseNeeded();
        // The loop stops at the first committer who needs no license, so the count relies on the
        // array listing those who need one first; needed, needed, not needed, needed yields 2.
        for (RepositoryCommitter committer : committers) {
            if (!committer.isLicenseNeeded()) {
                break;
            }
            licensesNeeded++;
        }
        
        request.setAttribute("licensesNeeded", Integer.valueOf(licensesNeeded));
        
        request.setAttribute("licenseService", licenseService);
        request.setAttribute("committers", committers);
        request.setAttribute("committerStaleDays", 30);
        
        return new ForwardResponse(jspUrl("viewUsers"));
    }

    @SuppressWarnings("unused")
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) throws Exception {
        return null;
    }

    /**
     * Requests whose conversation cannot be found land on the users page.
     */
    public String getConversationNotFoundUrl() {
        return methodUrl("viewUsers");
    }

    public DynamicResponse viewUsersOverTime(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getOrBeginConversation(request).close();

        // load committer history
        Date endDate = Form.getDate(request, "endDate", "yyyy-MM-dd");

        // Without an endDate no report is built; the form is prefilled with today's date and a
        // 30-day range as strings.
        if (endDate != null) {
            // dateRange defaults to 30 when absent, while the committer window passed to
            // getCommittersInDateRange stays fixed at 30.
            int dateRange = Form.getInteger(request, "dateRange", Integer.valueOf(30)).intValue();

            int committerDaysWindow = 30;
            List<CommittersForDate> committersForDates = new CommitterReporting().getCommittersInDateRange(
                    endDate, dateRange, committerDaysWindow);

            request.setAttribute("committersForDates", committersForDates);
        }
        else {
            request.setAttribute("endDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            request.setAttribute("dateRange", "30");
        }
        
        RCLLicenseService licenseService = RCLLicenseService.getInstance();
        
        RCLManager manager = RCLManager.getInstance();
        
        // Here the server is queried for any configured path, and settings errors are not caught,
        // so a PersistenceException from restore leaves the handler.
        LicenseControl control = manager.getLicenseControl(
                ServerSettingsFactory.getInstance().restore().getRclLicensePath());
        
        request.setAttribute("licenseService", licenseService);
        request.setAttribute("committerLimit", manager.getAvailableLicenses(
                UCBLicenseType.COMMITTER.getFeatureString(), control));
        request.setAttribute("committerStaleDays", 30);
        
        return new ForwardResponse(jspUrl("viewUsersOverTime"));
    }
}
