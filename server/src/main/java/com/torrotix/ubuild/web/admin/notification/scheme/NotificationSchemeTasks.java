/*
 * Serves the admin pages for notification schemes and the two levels nested inside them: who/when
 * entries, and medium templates within each entry. Each level lives in the conversation under its
 * own attribute ("notificationScheme", "notificationSchemeWhoWhen",
 * "notificationSchemeMediumTemplate"). Its getter reloads that level from a request id or sequence
 * number when one is present, and every getter calls the level above it first. Each level follows
 * the same request pattern: new puts a blank object in the conversation, edit forwards to view
 * with mode=edit, and save validates the form, then commits and redirects or forwards back with
 * errors. The view requests remove the attribute of the level below, so a stale child is not
 * picked up on a later request.
 */
package com.torrotix.ubuild.web.admin.notification.scheme;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.notification.NotificationMediumEnum;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGenerator;
import com.torrotix.ubuild.domain.notification.NotificationRecipientGeneratorFactory;
import com.torrotix.ubuild.domain.notification.NotificationScheme;
import com.torrotix.ubuild.domain.notification.NotificationSchemeFactory;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhen;
import com.torrotix.ubuild.domain.notification.NotificationSchemeWhoWhenMedium;
import com.torrotix.ubuild.domain.notification.ScriptedWorkflowCaseSelectorFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.AbstractSecuredPersistent;
import com.torrotix.ubuild.domain.template.Template;
import com.torrotix.ubuild.domain.template.TemplateFactory;
import com.torrotix.ubuild.web.admin.notification.NotificationAdminSecured;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.AttributeMissingException;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.ConversationRegistry;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Tasks for handling NotificationSchemes, their Who/When entries and medium templates.
 */
public class NotificationSchemeTasks 
    extends NotificationAdminSecured implements SecureTask, Trailable, ConversationLifecycleSupport {
    
    Logger log = Logger.getLogger(NotificationSchemeTasks.class);
    
    /**
     * Shared factory used to restore schemes by id inside getNotificationScheme.
     */
    private static NotificationSchemeFactory factory = NotificationSchemeFactory.getInstance();

    /**
     * @return this NotificationScheme
     */
    public NotificationScheme getNotificationScheme(
            HttpServletRequest request) 
            throws AttributeMissingException, DynamicResponseException {
        
        NotificationScheme result = null;
        
        // The request id takes precedence, but the scheme is reloaded only when that id differs
        // from the conversation's scheme, so unsaved edits survive a request that repeats its own
        // id. Example: the conversation holds scheme 5; a request with id 5 keeps it, while id 7
        // restores scheme 7 and replaces it.
        Conversation conversation = getConversation(request);
        
        // Get the ID from the request. If it's set, see if we can restore
        // it from the factory.
        Long wcsId = Form.getId(request, "notificationSchemeId");
        
        // Get the current one
        result = (NotificationScheme) conversation.getAttribute("notificationScheme");
        
        // Do we need to restore it?
        if (wcsId != null && (result == null || !wcsId.equals(result.getId()))) {
            // Restore it
            try {
                // A PersistenceException is treated as "not found". The null is then stored over
                // the previous scheme, and the method throws below.
                result = factory.restore(wcsId);
            }
            catch (PersistenceException e) {
                // Doesn't exist, use null;
                result = null;
            }
            
            // Store the result.
            conversation.setAttribute("notificationScheme", result);
        }
        
        // Throw an exception if there isn't one.
        if (result == null) {
            // Reached when neither the request id nor the conversation yields a scheme.
            throw new AttributeMissingException(TranslateMessage.translate("NotificationSchemeIsMissing"));
        }
        
        return result;
    }
    
    public NotificationSchemeWhoWhen getWhoWhen(
            HttpServletRequest request) 
            throws AttributeMissingException, DynamicResponseException {
        
        NotificationSchemeWhoWhen result = null;
        
        Conversation conversation = getConversation(request);
        
        // The scheme is resolved first, so a scheme id in the request applies before the sequence
        // lookup, and a missing scheme throws before the who/when lookup.
        NotificationScheme scheme = getNotificationScheme(request);
        // Unlike the scheme id, any sequence number present always reloads the entry from the
        // scheme and overwrites the conversation's copy, even when it is the same entry. If the
        // scheme returns null for that number, the null is stored and the method throws below.
        Integer seq = Form.getInteger(request, "notificationSchemeWhoWhenSeq");
        
        result = (NotificationSchemeWhoWhen) 
            conversation.getAttribute("notificationSchemeWhoWhen");
        
        // Do we need to restore it?
        if (seq != null) {
            // Restore it
            result = scheme.getWhoWhen(seq);
            
            // Store the result.
            conversation.setAttribute("notificationSchemeWhoWhen", result);
        }
        
        // Throw an exception if there isn't one.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("WhoWhenIsMissing"));
        }
        
        return result;
    }

    public NotificationSchemeWhoWhenMedium getMediumTemplate(
            HttpServletRequest request) 
            throws AttributeMissingException, DynamicResponseException {
        
        NotificationSchemeWhoWhenMedium result = null;
        
        Conversation conversation = getConversation(request);
        
        // The who/when is resolved first, which in turn resolves the scheme, so the same order and
        // exceptions apply one level deeper.
        NotificationSchemeWhoWhen whoWhen = getWhoWhen(request);
        // A present sequence number always replaces the conversation's medium template with the
        // who/when's entry, in the same way as getWhoWhen.
        Integer seq = Form.getInteger(request, "notificationSchemeMediumTemplateSeq");
        
        result = (NotificationSchemeWhoWhenMedium) 
            conversation.getAttribute("notificationSchemeMediumTemplate");
        
        // Do we need to restore it?
        if (seq != null) {
            // Restore it
            result = whoWhen.getMediumTemplate(seq);
            
            // Store the result.
            conversation.setAttribute("notificationSchemeMediumTemplate", result);
        }
        
        // Throw an exception if there isn't one.
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("MediumTemplateIsMmissing"));
        }
        
        return result;
    }
    
    
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        
        // The trail grows in order: system crumbs, the scheme list, the current scheme, then the
        // who/when. Any failed lookup stops further crumbs, so the trail only goes as deep as the
        // conversation actually holds.
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        
        trail.add(new BreadCrumb(TranslateMessage.translate("NotificationSchemes"), 
            methodUrl("viewList", false)));
  
        try {
            NotificationScheme scheme = getNotificationScheme(request);
            
            String schemeName = scheme.getName();
            // An unsaved scheme may have no name yet, so it is shown with the "NewScheme" label.
            if (schemeName == null) {
                schemeName = TranslateMessage.translate("NewScheme");
            }
            
            String url = methodUrl("viewNotificationScheme", false);
            // Only a stored scheme has an id to put in the link; a new scheme's crumb relies on
            // the conversation instead.
            if (scheme.getId() != null) {
                url += "?notificationSchemeId=" + scheme.getId();
            }
            trail.add(new BreadCrumb(TranslateMessage.translate(schemeName), url));
            
            // The result is unused. The call only decides whether the who/when crumb appears,
            // since a missing entry throws and skips it.
            getWhoWhen(request);
            trail.add(new BreadCrumb(TranslateMessage.translate("WhoWhen"), 
                methodUrl("viewWhoWhen")));
        }
        catch (Exception e) {
            // Don't add any more
        }
        
        return trail;
    }
    
    
    public DynamicResponse viewList(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // Going back to the list commits and closes any open conversation, or one begun here,
        // which ends every editing state.
        getOrBeginConversation(request).commitAndClose();
        
        return new ForwardResponse(jspUrl("viewList"));
    }
    
    public DynamicResponse newNotificationScheme(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // Starts a fresh conversation so the blank scheme does not mix with attributes from an
        // earlier edit.
        Conversation conversation = ConversationRegistry.begin(request);
        
        conversation.setAttribute("notificationScheme", new NotificationScheme());
        
        return new ForwardResponse(methodUrl("editNotificationScheme"));
    }
    
    public DynamicResponse editNotificationScheme(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        return new ForwardResponse(methodUrl("viewNotificationScheme")).addAttr("mode", "edit");
    }
    
    public DynamicResponse viewNotificationScheme(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // A new conversation is begun if none exists, so a direct link carrying
        // notificationSchemeId can open the view.
        Conversation conversation = getOrBeginConversation(request);
        
        // Loads the scheme into the conversation, or throws if there is none; the returned object
        // itself is not needed here.
        getNotificationScheme(request);
        
        // clean up
        conversation.removeAttribute("notificationSchemeWhoWhen");
        
        return new ForwardResponse(jspUrl("viewNotificationScheme"));
    }
    
    public DynamicResponse cancelNotificationScheme(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        // The scheme is read before the conversation closes, so isNew and the id stay available
        // for choosing the redirect.
        NotificationScheme scheme = getNotificationScheme(request);
        
        conversation.cancelAndClose();
        
        DynamicResponse result;
        // if it's a new scheme, return the list
        if (scheme.isNew()) {
            result = new RedirectResponse(methodUrl("viewList", false));
        }
        else {
            result = new RedirectResponse(methodUrl("viewNotificationScheme"))
                .addParam("notificationSchemeId", scheme.getId());
        }
        
        return result;
    }
    
    public DynamicResponse saveNotificationScheme(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        NotificationScheme scheme = getNotificationScheme(request);
        
        NotificationScheme conflict = null;
        
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        // Only a missing name is rejected; an empty string still goes through the conflict lookup.
        if (name == null) {
            errors.addFieldError("name", 
                TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            conflict = NotificationSchemeFactory.getInstance().restoreForName(name);
        }
        
        // A scheme found under the same name conflicts unless it equals the one being edited, so
        // re-saving the same scheme passes.
        if (conflict != null && !conflict.equals(scheme)) {
            errors.addFieldError("name", 
                TranslateMessage.translate("NameAlreadyInUseError", name));
        }
        else {
            scheme.setName(name);
        }
        
        String description = Form.get(request, "description");
        scheme.setDescription(description);
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            scheme.store();
            conversation.commit();
            // The redirect carries no scheme id, so the view takes the scheme from the
            // conversation after the commit.
            result = new RedirectResponse(methodUrl("viewNotificationScheme"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editNotificationScheme"));
        }
        
        return result;
    }
    
    
    public DynamicResponse deleteNotificationScheme(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        // A fresh conversation is begun, so the scheme to delete comes from the
        // notificationSchemeId in the request.
        Conversation conversation = ConversationRegistry.begin(request);
        
        NotificationScheme scheme = getNotificationScheme(request);
       
        // The attribute is removed before deleting, so the conversation no longer refers to the
        // scheme whether the delete succeeds or fails.
        conversation.removeAttribute("notificationScheme");
        
        DynamicResponse dr;
        try {
            scheme.delete();
            conversation.commitAndClose();
            
            dr = new RedirectResponse(methodUrl("viewList", false));
        }
        catch (UnableToDeleteException e) {
            log.debug(e, e);
            // On failure the conversation is cancelled and closed rather than committed, and the
            // message argument joins the scheme name and the reason with "|".
            conversation.cancelAndClose();
            
            String input = scheme.getName() + "|" + e.getMessage();
            
            request.setAttribute("error", 
                TranslateMessage.translate("UnableToDeleteMessage", input));
            
            // A forward, not a redirect, keeps the "error" request attribute for the list request
            // to show.
            dr = new ForwardResponse(methodUrl("viewList"));
        }
        
        return dr;
    }
    
    public DynamicResponse newWhoWhen(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        // The blank entry is only in the conversation; it joins the scheme when saveWhoWhen
        // succeeds.
        conversation.setAttribute("notificationSchemeWhoWhen", new NotificationSchemeWhoWhen());
        
        return new ForwardResponse(methodUrl("editWhoWhen"));
    }
    
    public DynamicResponse editWhoWhen(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        return new ForwardResponse(methodUrl("viewWhoWhen")).addAttr("mode", "edit");
    }
    
    public DynamicResponse viewWhoWhen(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        try {
            // A missing who/when falls back to the scheme view instead of an error page.
            getWhoWhen(request);
        }
        catch (AttributeMissingException same) {
            return new ForwardResponse(methodUrl("viewNotificationScheme"));
        }
        
        // clean up
        conversation.removeAttribute("notificationSchemeMediumTemplate");

        return new ForwardResponse(jspUrl("viewWhoWhen"));
    }
    
    public DynamicResponse cancelWhoWhen(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);

        NotificationSchemeWhoWhen whoWhen = null;

        try {
            whoWhen = getWhoWhen(request);
        }
        catch (AttributeMissingException same) {
            return new ForwardResponse(methodUrl("viewNotificationScheme"));
        }
        
        NotificationScheme scheme = getNotificationScheme(request);
        
        // cancel, unlike cancelAndClose, keeps the conversation open for the redirect that
        // follows.
        conversation.cancel();
        
        DynamicResponse result;
        // if it is new, drop it from the conversation
        if (!scheme.containsWhoWhen(whoWhen)) {
            conversation.removeAttribute("notificationSchemeWhoWhen");
            result = new RedirectResponse(methodUrl("viewNotificationScheme"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewWhoWhen"));
        }
        
        return result;
    }
    
    public DynamicResponse saveWhoWhen(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        NotificationSchemeWhoWhen whoWhen = null;

        try {
            whoWhen = getWhoWhen(request);
        }
        catch (AttributeMissingException same) {
            return new ForwardResponse(methodUrl("viewNotificationScheme"));
        }
        
        FormErrors errors = new FormErrors();
        
        Long wcselectorId = Form.getId(request, 
            "workflowCaseSelectorId");
        // A when selector and a who generator are required. Valid ids are applied to the entry
        // right away, even if another field fails.
        if (wcselectorId == null) {
            errors.addFieldError("workflowCaseSelectorId", 
                TranslateMessage.translate("WorkflowCaseWhenRequiredError"));
        }
        else {
            whoWhen.setWhenSelector(ScriptedWorkflowCaseSelectorFactory.getInstance()
                .restore(wcselectorId));
        }
        
        Long whoGenId = Form.getId(request, 
            "notificationRecipientGeneratorId");
        if (whoGenId == null) {
            errors.addFieldError("notificationRecipientGeneratorId", 
                TranslateMessage.translate("RecipientGeneratorRequiredError"));
        }
        else {
            whoWhen.setWhoGenerator(NotificationRecipientGeneratorFactory.getInstance()
                .restore(whoGenId));
        }
        
        NotificationRecipientGenerator generator = null;
        Long whoCcGenId = Form.getId(request, 
            "notificationRecipientCcGeneratorId");
        if (whoCcGenId != null) {
            generator = 
                NotificationRecipientGeneratorFactory.getInstance().restore(whoCcGenId);
        }
        // The cc generator is optional; an absent id sets null and clears any earlier one. The bcc
        // generator below follows the same rule.
        whoWhen.setWhoCcGenerator(generator);
        
        generator = null;
        Long whoBccGenId = Form.getId(request, 
            "notificationRecipientBccGeneratorId");
        if (whoBccGenId != null) {
            generator = 
                NotificationRecipientGeneratorFactory.getInstance()
                    .restore(whoBccGenId);
        }
        whoWhen.setWhoBccGenerator(generator);
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            // The entry is added to the scheme only when every check passes, which is how a new
            // entry joins its scheme.
            getNotificationScheme(request).addWhoWhen(whoWhen);
            conversation.commit();
            result = new RedirectResponse(methodUrl("viewWhoWhen"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editWhoWhen"));
        }
        
        return result;
    }
    
    
    public DynamicResponse deleteWhoWhen(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        // The scheme is resolved before the who/when argument, so both lookups use the request's
        // ids in that order.
        getNotificationScheme(request).removeWhoWhen(getWhoWhen(request));
        
        conversation.commit();
        
        return new RedirectResponse(methodUrl("viewNotificationScheme"));
    }
    
    public DynamicResponse newMediumTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        // The blank template is only in the conversation; saveMediumTemplate adds it to the
        // who/when.
        conversation.setAttribute("notificationSchemeMediumTemplate", 
            new NotificationSchemeWhoWhenMedium());
        
        return new ForwardResponse(methodUrl("editMediumTemplate"));
    }
    
    public DynamicResponse editMediumTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        return new ForwardResponse(methodUrl("viewMediumTemplate")).addAttr("mode", "edit");
    }
    
    public DynamicResponse viewMediumTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        getConversation(request);

        try {
            // A missing medium template falls back to the scheme view.
            getMediumTemplate(request);
        }
        catch (AttributeMissingException same) {
            return new ForwardResponse(methodUrl("viewNotificationScheme"));
        }

        return new ForwardResponse(jspUrl("viewWhoWhen"));
    }
    
    public DynamicResponse cancelMediumTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        NotificationSchemeWhoWhenMedium mediumTemplate = null;
        
        try {
            mediumTemplate = getMediumTemplate(request);
        }
        catch (AttributeMissingException same) {
            return new ForwardResponse(methodUrl("viewNotificationScheme"));
        }
        
        NotificationSchemeWhoWhen whoWhen = getWhoWhen(request);
        
        conversation.cancel();
        
        DynamicResponse result;
        // if it is new, drop it from the conversation
        if (!whoWhen.containsMediumTemplate(mediumTemplate)) {
            conversation.removeAttribute("notificationSchemeMediumTemplate");
            result = new RedirectResponse(methodUrl("viewNotificationScheme"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewWhoWhen"));
        }
        
        return result;
    }
    
    public DynamicResponse saveMediumTemplate(
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        NotificationSchemeWhoWhenMedium mediumTemplate = null;

        try {
            mediumTemplate = getMediumTemplate(request);
        }
        catch (AttributeMissingException same) {
            return new ForwardResponse(methodUrl("viewNotificationScheme"));
        }        
        
        FormErrors errors = new FormErrors();
        
        NotificationMediumEnum mediumEnum = null;
        String mediumName = Form.get(request, "notificationMediumName");
        // A medium name is required and must map to a NotificationMediumEnum; an unknown name gets
        // its own error message.
        if (mediumName == null) {
            errors.addFieldError("notificationMediumName", 
                TranslateMessage.translate("MediumRequiredError"));
        }
        else {
            mediumEnum = NotificationMediumEnum.getEnum(mediumName);
            if (mediumEnum == null) {
                errors.addFieldError("notificationMediumName", 
                    TranslateMessage.translate("MediumInvalidError", mediumName));
            }
        }
        
        Template template = null;
        Long templateId = Form.getId(request, "template_id");
        // A template id is required; a valid one is restored but applied only after all checks
        // pass.
        if (templateId == null) {
            errors.addFieldError("template_id", 
                TranslateMessage.translate("TemplateRequiredError"));
        }
        else {
            template = TemplateFactory.getInstance().restore(templateId);
        }
        
        NotificationSchemeWhoWhen whoWhen = getWhoWhen(request);
        
        NotificationSchemeWhoWhenMedium[] mediumArray = whoWhen.getMediumTemplateArray();
        // Rejects a second entry with the same medium and template. The identity check skips the
        // entry being edited. Example: the who/when holds medium M with template T; a new entry
        // with M and T fails, while re-saving that same entry passes.
        for (NotificationSchemeWhoWhenMedium medium : mediumArray) {
            if (medium != mediumTemplate && medium.getMediumEnum().equals(mediumEnum) &&
                    medium.getTemplate().equals(template)) {
                errors.addFieldError("notificationMediumName", 
                    TranslateMessage.translate("MediumTemplateAlreadyExistsError"));
                break;
            }
        }
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            // Unlike saveWhoWhen, the fields are written only after validation, so a failed save
            // leaves the template unchanged.
            mediumTemplate.setMediumEnum(mediumEnum);
            mediumTemplate.setTemplate(template);
            
            whoWhen.addMediumTemplate(mediumTemplate);
            
            conversation.commit();
            result = new RedirectResponse(methodUrl("viewWhoWhen"));
        }
        else {
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editMediumTemplate"));
        }
        
        return result;
    }
    
    
    public DynamicResponse deleteMediumTemplate(
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        
        Conversation conversation = getConversation(request);
        
        // The who/when is resolved before the medium template argument, and the conversation is
        // then committed with the template removed.
        getWhoWhen(request).removeMediumTemplate(getMediumTemplate(request));
        
        conversation.commit();
        
        return new RedirectResponse(methodUrl("viewWhoWhen"));
    }
    
    @Override
    protected AbstractSecuredPersistent getSecuredPersistent(HttpServletRequest request) 
            throws Exception {
        return null;
    }
    
    @Override
    public String getConversationNotFoundUrl() {
        // A lost conversation sends the user back to the scheme list.
        return methodUrl("viewList");
    }
}
