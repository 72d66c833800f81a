/*
 * Backs the signed-in user's own profile pages: viewing and editing personal details, password
 * change, dashboard graph visibility, auth tokens and per-repository user names. Every handler
 * takes the servlet request and response and returns a DynamicResponse, either forwarding to a JSP
 * or another handler of this class, or redirecting after a save. Handlers fetch the user through
 * getCurrentUser, which caches it as the request attribute "user", so forwards between handlers
 * within one request reuse the same object. Edit pages are reached by setting the request
 * attribute "mode" to "edit" before forwarding to the matching view handler, and validation
 * failures travel back to the form as a FormErrors object under "errors".
 */
package com.torrotix.ubuild.web.dashboard;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.security.SecurityUser;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.repository.RepositoryFactory;
import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.domain.security.UBuildUserFactory;
import com.torrotix.ubuild.domain.security.UserRepoName;
import com.torrotix.ubuild.main.server.FeatureFlag;
import com.torrotix.ubuild.main.server.UBuildServer;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.authtoken.AuthTokenService;
import com.torrotix.ubuild.web.admin.security.LoginTasks;
import com.torrotix.ubuild.web.controller.ControllerServlet;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.controller.RedirectTopResponse;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.Trailable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class UserProfileTasks
    implements Trailable {
    /*
     * Request parameters
     */
    public final static String PARAM_USER_ID = "userId";
    /**
     * Form field names for the user name and the three password inputs; updatePassword reads the
     * password ones through these constants, while updateUserName uses the "userNm" literal
     * directly.
     */
    public final static String PARAM_USER_NAME = "userNm";
    public final static String PARAM_USER_PASS = "userPswd";
    public final static String PARAM_USER_PASS_CONFIRM = "userPswdConfirm";
    public final static String PARAM_USER_PASS_OLD = "userPswdOld";


    /*
     * Static class vars
     */
    public static final String KEY_TRAIL = "keyTrail";

    /**
     * Time zones offered in this fixed order; TimeZone.getTimeZone returns GMT for any ID the JVM
     * doesn't recognize, so every element is non-null even if an ID is unknown.
     */
    public static final TimeZone[] timezoneArray = new TimeZone[]
            {
                TimeZone.getTimeZone("Etc/GMT+12"),
                TimeZone.getTimeZone("US/Samoa"),
                TimeZone.getTimeZone("US/Aleutian"),
                TimeZone.getTimeZone("US/Hawaii"),
                TimeZone.getTimeZone("Pacific/Marquesas"),
                TimeZone.getTimeZone("America/Anchorage"),
                TimeZone.getTimeZone("Pacific/Gambier"),
                TimeZone.getTimeZone("America/Los_Angeles"),
                TimeZone.getTimeZone("Etc/GMT+8"),
                TimeZone.getTimeZone("America/Phoenix"),
                TimeZone.getTimeZone("America/Denver"),
                TimeZone.getTimeZone("America/Belize"),
                TimeZone.getTimeZone("America/Chicago"),
                TimeZone.getTimeZone("America/New_York"),
                TimeZone.getTimeZone("America/Rio_Branco"),
                TimeZone.getTimeZone("America/Caracas"),
                TimeZone.getTimeZone("Canada/Atlantic"),
                TimeZone.getTimeZone("America/St_Johns"),
                TimeZone.getTimeZone("America/Araguaina"),
                TimeZone.getTimeZone("America/Buenos_Aires"),
                TimeZone.getTimeZone("Etc/GMT+2"),
                TimeZone.getTimeZone("Etc/GMT+1"),
                TimeZone.getTimeZone("Europe/London"),
                TimeZone.getTimeZone("Greenwich"),
                TimeZone.getTimeZone("Europe/Paris"),
                TimeZone.getTimeZone("Asia/Jerusalem"),
                TimeZone.getTimeZone("Africa/Cairo"),
                TimeZone.getTimeZone("Africa/Tripoli"),
                TimeZone.getTimeZone("Europe/Moscow"),
                TimeZone.getTimeZone("Asia/Dubai"),
                TimeZone.getTimeZone("Europe/Samara"),
                TimeZone.getTimeZone("Asia/Aqtobe"),
                TimeZone.getTimeZone("Asia/Karachi"),
                TimeZone.getTimeZone("Asia/Calcutta"),
                TimeZone.getTimeZone("Asia/Almaty"),
                TimeZone.getTimeZone("Asia/Dacca"),
                TimeZone.getTimeZone("Asia/Bangkok"),
                TimeZone.getTimeZone("Asia/Hong_Kong"),
                TimeZone.getTimeZone("Asia/Tokyo"),
                TimeZone.getTimeZone("Asia/Yakutsk"),
                TimeZone.getTimeZone("Australia/Perth"),
                TimeZone.getTimeZone("Australia/Adelaide"),
                TimeZone.getTimeZone("Australia/Broken_Hill"),
                TimeZone.getTimeZone("Australia/Darwin"),
                TimeZone.getTimeZone("Australia/ACT"),
                TimeZone.getTimeZone("Australia/Queensland"),
                TimeZone.getTimeZone("Australia/Currie"),
                TimeZone.getTimeZone("Australia/Hobart"),
                TimeZone.getTimeZone("Australia/Lindeman"),
                TimeZone.getTimeZone("Australia/Melbourne"),
                TimeZone.getTimeZone("Australia/LHI"),
                TimeZone.getTimeZone("Pacific/Guam"),
                TimeZone.getTimeZone("Pacific/Noumea"),
                TimeZone.getTimeZone("Pacific/Fiji"),
                TimeZone.getTimeZone("Pacific/Auckland")
            };

    /**
     * Commonly used date formats that might be selected by a user
     */
    public static final List<String> SHORT_DATE_TIME_FORMATS;

    static {
        // Built mutable first and then wrapped, so any later add or remove on
        // SHORT_DATE_TIME_FORMATS throws UnsupportedOperationException.
        List<String> formats = new ArrayList<String>();
        formats.add("MM/dd/yy");
        formats.add("dd/MM/yy");
        formats.add("yyyy/MM/dd");
        SHORT_DATE_TIME_FORMATS = Collections.unmodifiableList(formats);
    }


    /*
     * Public utility methods
     */
    public static String methodUrl(String method) {
        // Builds the controller URL that dispatches to the named handler method of this class,
        // used for both forwards and redirects.
        return ControllerServlet.classMethodUrl(UserProfileTasks.class, method);
    }


    /**
     * Resolves a JSP name to its path for this class's pages; only forwards use it.
     */
    private static String jspUrl(String jsp) {
        return ControllerServlet.classJspUrl(UserProfileTasks.class, jsp);
    }


    /*
     * Instance methods
     */
    protected UBuildUser getCurrentUser(HttpServletRequest request)
            throws PersistenceException {
        // Reuses the user already looked up earlier in this request, so chained forwards share one
        // instance and any changes made to it.
        UBuildUser result = (UBuildUser) request.getAttribute("user");

        if (result == null) {
            result = LoginTasks.getCurrentUser(request);
        }

        // Stored back unconditionally, so a null from LoginTasks is cached too and the lookup is
        // simply retried on the next call.
        request.setAttribute("user", result);
        return result;
    }


    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        // A trail placed on the request by other code wins; otherwise the standard profile trail
        // is built fresh on each call.
        BreadCrumbTrail trail = (BreadCrumbTrail) request.getAttribute(KEY_TRAIL);
        if (trail == null) {
            trail = BreadCrumbTrail.createYourProfileCrumbTrail();
        }
        return trail;
    }

    public DynamicResponse editCurrentUser(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {
        // Called only to load and cache the user before the forward.
        getCurrentUser(request);
        request.setAttribute("mode", "edit");
        // Forwards to the view handler rather than a JSP, so the same page renders, now in edit
        // mode.
        return new ForwardResponse(methodUrl("viewCurrentUser"));
    }


    public DynamicResponse viewCurrentUser(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {
        UBuildUser user = getCurrentUser(request);
        // Flag consumed by the page to decide whether user-management controls are shown; the same
        // check is repeated in each view handler below.
        request.setAttribute("keyAllowUserMgmt", new SecurityHelper().isUserManagementAllowed(user));

        return new ForwardResponse(jspUrl("viewCurrentUser"));
    }


    public DynamicResponse manageUserViews(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {
        UBuildUser user = getCurrentUser(request);
        request.setAttribute("keyAllowUserMgmt", new SecurityHelper().isUserManagementAllowed(user));

        return new ForwardResponse(jspUrl("manageUserViews"));
    }


    public DynamicResponse editUserViews(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {
        getCurrentUser(request);
        request.setAttribute("mode", "edit");
        // Same pattern as editCurrentUser: edit mode is set, then the view handler renders the
        // page.
        return new ForwardResponse(methodUrl("manageUserViews"));
    }

    public DynamicResponse viewAnnouncements(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {
        UBuildUser user = getCurrentUser(request);
        request.setAttribute("keyAllowUserMgmt", new SecurityHelper().isUserManagementAllowed(user));

        return new ForwardResponse(jspUrl("viewAnnouncements"));
    }

    public DynamicResponse viewSubscriptions(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException {
        UBuildUser user = getCurrentUser(request);
        request.setAttribute("keyAllowUserMgmt", new SecurityHelper().isUserManagementAllowed(user));

        return new ForwardResponse(jspUrl("viewNotificationSubscriptions"));
    }

    protected boolean isClicked(HttpServletRequest request, String fieldName) {
        return Form.isClicked(request, fieldName);
    }


    /**
     * Copies the submitted profile fields onto the user, mirroring name, email and IM ID onto the
     * security user so both stay in step. It saves nothing itself.
     */
    public void updateUserProfile(HttpServletRequest request, UBuildUser user, SecurityUser securityUser) {
        // actual name
        String actualName = Form.get(request, "actualName");
        user.setActualName(actualName);
        securityUser.setActualName(actualName);

        // email address
        String email = Form.get(request, "emailAddress");
        user.setEmailAddress(email);
        securityUser.setEmail(email);

        // im ID
        String imId = Form.get(request, "imId");
        user.setImId(imId);
        securityUser.setImId(imId);

        // locale
        if (FeatureFlag.UserProfileLocale.isEnabled()) {
            String localeString = Form.get(request, "locale");
            // Marks whether the submitted string matched a supported locale, for example "en_US"
            // against Locale.toString().
            Boolean found = false;

            if (StringUtils.isNotBlank(localeString)) {
                for (Locale supportedLocale : UBuildServer.getInstance().getSupportedLocales()) {
                    if (!supportedLocale.toString().equals(localeString)) {
                        continue;
                    }

                    // Assigned only when it differs, so resubmitting the current locale leaves the
                    // user untouched.
                    if (!ObjectUtils.equals(user.getLocale(), supportedLocale)) {
                        user.setLocale(supportedLocale);
                    }

                    found = true;
                    break;
                }

                // An unknown locale string clears the user's locale rather than keeping the old
                // one.
                if (!found) {
                    user.setLocale(null);
                }
            }
            else {
                user.setLocale(null);
            }
        }

        String shortDateTimeFormat = Form.get(request, "shortDateFormat");
        // A missing format clears both the date format and the 24-hour choice, since the clock
        // setting is only read alongside a format.
        if (shortDateTimeFormat == null) {
            user.setShortDateFormat(null);
            user.setUse24HourTime(null);
        }
        else {
            // rejects an invalid pattern before it is stored
            new SimpleDateFormat(shortDateTimeFormat);
            // Reached only if the SimpleDateFormat constructor accepted the pattern; on an invalid
            // pattern it throws IllegalArgumentException, which leaves this method, so the later
            // fields are not applied while name, email, IM ID and locale already are.
            user.setShortDateFormat(shortDateTimeFormat);
            user.setUse24HourTime(Form.getBoolean(request, "use24Clock"));
        }

        String timeZone = Form.get(request, "timeZone");
        if (timeZone != null) {
            // An unrecognized zone ID becomes GMT here rather than failing.
            user.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        else {
            user.setTimeZone(null);
        }

        Integer numRows = Form.getInteger(request, "numDashRows");
        // A missing or non-integer entry keeps the user's current row count, unlike the other
        // fields, which are cleared when absent.
        if (numRows != null) {
            user.setNumDashRows(numRows);
        }

        boolean receiveNotifications = Form.getBoolean(request, "receiveNotifications");
        user.setReceiveNotifications(receiveNotifications);
    }



    /**
     * Renames the user only when the account is deletable and both user and password management
     * are allowed; otherwise the submitted name is ignored without any error.
     */
    private void updateUserName(HttpServletRequest request, UBuildUser user, SecurityUser securityUser,
                                FormErrors errors) {
        // handle name change separately from rest of info

        boolean allowsUserManagement = new SecurityHelper().isUserManagementAllowed(user);
        boolean allowsPasswordManagement = new SecurityHelper().isPasswordChangeAllowed(user);

        String name = Form.get(request, "userNm");
        if (user.isDeleteable() && allowsUserManagement && allowsPasswordManagement) {
            if (name == null) {
                // A missing name adds a field error and leaves both name values unchanged.
                errors.addFieldError("userNm", TranslateMessage.translate("NameIsRequiredError"));
            }
            else {
                securityUser.setName(name);
                user.setName(name);
            }
        }
    }

    /**
     * create a new form errors object
     */
    protected FormErrors createFormErrors() {
        // Overridable factory for the error holder used by saveUser.
        return new FormErrors();
    }

    /**
     * Single submit target for the profile form: the clicked button picks the action, with the
     * repository-name button checked before the auth-token button, and any other submit saves the
     * profile.
     */
    public DynamicResponse saveUser(HttpServletRequest request, HttpServletResponse response)
            throws PersistenceException, ParseException {
        DynamicResponse result = null;

        if (isClicked(request, "addRepoUserName")) {
            result = saveUserRepoName(request, response);
        }
        else if (isClicked(request, "addAuthToken")) {
            result = saveAuthToken(request, response);
        }
        else {
            UBuildUser user = getCurrentUser(request);
            SecurityUser securityUser = user.getSecurityUser();
            FormErrors errors = createFormErrors();
            updateUserName(request, user, securityUser, errors);
            // Runs even when updateUserName recorded an error, so the other profile fields are
            // already changed on the user when the form is shown again.
            updateUserProfile(request, user, securityUser);

            if (!errors.isEmpty()) {
                request.setAttribute("errors", errors);
                // Goes through editCurrentUser so the form reopens in edit mode with the errors
                // attached.
                result = editCurrentUser(request, response);
            }
            else {
                // save the user in the session
                request.getSession().setAttribute("key_current_profile", user);
                // Redirect after the successful post, so reloading the result page doesn't
                // resubmit the form.
                result = new RedirectResponse(methodUrl("viewCurrentUser"));
            }
        }

        return result;
    }


    public DynamicResponse saveUserViews(HttpServletRequest request, HttpServletResponse response) throws Exception {
        UBuildUser user = getCurrentUser(request);

        // Each of the three graph flags comes straight from its checkbox.
        user.setDashboardGraphVisibility(Form.getBoolean(request, "mainVisibility"));
        user.setDashboardProjectGraphVisibility(Form.getBoolean(request, "projectVisibility"));
        user.setDashboardWorkflowGraphVisibility(Form.getBoolean(request, "workflowVisibility"));

        // save the user in the session
        request.getSession().setAttribute("key_current_profile", user);
        return new RedirectResponse(methodUrl("manageUserViews"));
    }


    public DynamicResponse beginUpdatePassword(HttpServletRequest request,
                                               HttpServletResponse response)
    throws Exception {
        DynamicResponse dr = null;
        UBuildUser user = getCurrentUser(request);

        // Only users allowed to manage users see the password page; everyone else is sent back to
        // the profile view.
        if (new SecurityHelper().isUserManagementAllowed(user)) {
            dr = new ForwardResponse(jspUrl("updatePassword"));
        }
        else {
            dr = new RedirectResponse(methodUrl("viewCurrentUser"));
        }

        return dr;
    }


    /**
     * Validates the password form and collects every problem into one FormErrors, so the page can
     * show all of them together. The same user-management check as beginUpdatePassword guards the
     * whole method.
     */
    public DynamicResponse updatePassword(HttpServletRequest request,
                                          HttpServletResponse response)
    throws Exception {
        DynamicResponse dr = null;
        FormErrors errors = new FormErrors();
        UBuildUser user = getCurrentUser(request);
        SecurityUser secUser = user.getSecurityUser();
        String oldPassword = Form.get(request, PARAM_USER_PASS_OLD);
        String password = Form.get(request, PARAM_USER_PASS);
        String passwordConfirm = Form.get(request, PARAM_USER_PASS_CONFIRM);
        boolean passwordMatches = false;

        if (new SecurityHelper().isUserManagementAllowed(user)) {
            // verify old pw is ok
            if (oldPassword == null) {
                errors.addFieldError(PARAM_USER_PASS_OLD, TranslateMessage.translate("PasswordOfOldRequiredError"));
            }

            if (password == null) {
                errors.addFieldError(PARAM_USER_PASS, TranslateMessage.translate("PasswordRequiredError"));
            }
            else if (!password.equals(passwordConfirm)) {
                errors.addFieldError(PARAM_USER_PASS, TranslateMessage.translate("PasswordConfirmationDoesntMatchError"));
            }

            // Checked even when earlier errors exist, so a wrong old password is reported
            // alongside the other errors.
            passwordMatches = secUser.checkPassword(oldPassword);

            if (!passwordMatches) {
                errors.addFieldError(PARAM_USER_PASS_OLD, TranslateMessage.translate("PasswordOfOldIncorrectError"));
            }

            if (errors.isEmpty()) {
                try {
                    // Any failure from the change, such as a password the security layer rejects,
                    // is shown as the exception message on the old-password field.
                    new SecurityHelper().changeUserPassword(user, password);

                    dr = new RedirectTopResponse(methodUrl("viewCurrentUser"));
                }
                catch (Exception e) {
                    errors.addFieldError(PARAM_USER_PASS_OLD, e.getMessage());
                    request.setAttribute("errors", errors);
                    dr = new ForwardResponse(jspUrl("updatePassword"));
                }
            }
            else {
                request.setAttribute("errors", errors);
                dr = new ForwardResponse(jspUrl("updatePassword"));
            }
        }
        else {
            // Users without user management are redirected back without any change.
            dr = new RedirectTopResponse(methodUrl("viewCurrentUser"));
        }

        return dr;
    }


    public DynamicResponse viewAuthTokens(HttpServletRequest request,
                                          HttpServletResponse response)
    throws PersistenceException {

        // Loads and caches the user for the page; the tokens themselves are not read here.
        getCurrentUser(request);

        return new ForwardResponse(jspUrl("viewAuthTokens"));
    }


    public DynamicResponse addAuthToken(HttpServletRequest request,
                                        HttpServletResponse response)
    throws PersistenceException {

        // Both attributes switch the token page into its add form before the view handler renders
        // it.
        request.setAttribute("mode", "edit");
        request.setAttribute("add_auth", "true");

        return viewAuthTokens(request, response);
    }


    /**
     * Creates an auth token for the current user from a description and an expiry date. The expiry
     * is turned into a duration in milliseconds from now.
     */
    public DynamicResponse saveAuthToken(HttpServletRequest request,
                                         HttpServletResponse response)
    throws PersistenceException, ParseException {
        DynamicResponse result = null;
        FormErrors errors = new FormErrors();
        UBuildUser user = getCurrentUser(request);

        String description = Form.getString(request, "description");
        String durationStr = Form.getString(request, "duration");
        Long duration = null;

        if (durationStr == null) {
            errors.addFieldError("duration", TranslateMessage.translate("ExperationRequiredError"));
        }
        else {
            // The literal "-1" is passed through as the duration unchanged, skipping date parsing.
            if ("-1".equals(durationStr)) {
                duration = -1L;
            }
            else {
                // Parsed with the user's own date format; text that doesn't fit throws
                // ParseException out of this method rather than becoming a field error.
                long parsedDuration = DateHelper.getInstance().getUserDateFormat().parse(durationStr).getTime();
                // For example, an expiry parsed to 1,000,086,400,000 ms with the clock at
                // 1,000,000,000,000 gives a duration of 86,400,000 ms; a past date gives a
                // negative value.
                duration = parsedDuration - System.currentTimeMillis();
            }
        }

        if (errors.isEmpty()) {
            AuthTokenService.getInstance().createToken(user, duration, description);
            result = new RedirectResponse(methodUrl("viewAuthTokens"));
        }
        else {
            // Goes back through addAuthToken so the add form is reopened with the errors.
            result = new ForwardResponse(methodUrl("addAuthToken")).addAttr("errors", errors);
        }
        return result;
    }


    public DynamicResponse removeAuthToken(HttpServletRequest request,
                                           HttpServletResponse response)
    throws PersistenceException {

        String tokenId = Form.getString(request, "authTokenId");
        // A missing token ID does nothing, and the page redirects to the token list in either
        // case.
        if (tokenId != null) {
            final AuthTokenService tokenService = AuthTokenService.getInstance();
            tokenService.removeTokenById(tokenId);
        }

        return new RedirectResponse(methodUrl("viewAuthTokens"));
    }


    public DynamicResponse viewRepoAliases(HttpServletRequest request,
                                           HttpServletResponse response)
    throws PersistenceException {

        getCurrentUser(request);

        return new ForwardResponse(jspUrl("viewRepoAliases"));
    }


    public DynamicResponse addUserRepo(HttpServletRequest request,
                                       HttpServletResponse response)
    throws PersistenceException {

        // All repositories are loaded so the add form can offer them as choices.
        Repository[] repoList = RepositoryFactory.getInstance().restoreAll();
        request.setAttribute("mode", "edit");
        request.setAttribute("repository_list", repoList);
        // With no repositories the error is attached, yet the form is still rendered.
        if (repoList.length == 0) {
            FormErrors errors = new FormErrors();
            errors.addFieldError("repositoryId", TranslateMessage.translate("RepositoriesNoneConfiguredError"));
            request.setAttribute("errors", errors);
        }

        return viewRepoAliases(request, response);
    }


    public DynamicResponse saveUserRepoName(HttpServletRequest request,
                                            HttpServletResponse response)
    throws PersistenceException {
        UBuildUser user = getCurrentUser(request);
        FormErrors errors = new FormErrors();

        // A missing ID and an ID that restores to nothing both produce the same "repository
        // required" error.
        Long repoId = Form.getId(request, "repositoryId");
        Repository repo = null;
        if (repoId != null) {
            repo = RepositoryFactory.getInstance().restore(repoId);
        }
        if (repo == null) {
            errors.addFieldError("repositoryId", TranslateMessage.translate("RepositoryRequiredError"));
        }

        String name = Form.get(request, "repoUserName");
        // StringUtil.isEmpty also rejects an empty string, not only a missing field.
        if (StringUtil.isEmpty(name)) {
            errors.addFieldError("repoUserName", TranslateMessage.translate("NameIsRequiredError"));
        }

        DynamicResponse dr;
        if (errors.isEmpty()) {
            // The alias stores a handle to the repository together with the name, and the current
            // unit of work is committed right away.
            user.addUserRepoName(new UserRepoName(Handle.valueOf(repo), name));
            UnitOfWork.getCurrent().commit();
            dr = new RedirectResponse(methodUrl("viewRepoAliases"));
        }
        else {
            // Forwards to addUserRepo, which reloads the repository list for the redisplayed form.
            dr = new ForwardResponse(methodUrl("addUserRepo")).addAttr("errors", errors);
        }

        return dr;
    }


    public DynamicResponse removeUserRepoName(HttpServletRequest request,
                                              HttpServletResponse response)
    throws PersistenceException {

        UBuildUser user = getCurrentUser(request);

        // The sequence index from the form is handed unchanged to the user, which removes the
        // matching repository name.
        Integer repoUserNameSeq = Form.getIndex(request, "repoUserNameSeq");
        user.removeUserRepoName(repoUserNameSeq);

        return new RedirectResponse(methodUrl("viewRepoAliases"));
    }
}
