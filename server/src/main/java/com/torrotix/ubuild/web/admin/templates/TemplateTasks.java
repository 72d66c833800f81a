/*
 * Handles the admin screens for templates: listing, creating, viewing, editing, saving, cancelling
 * and deleting them. The template being worked on is kept in the request's conversation under the
 * "template" attribute. getTemplate resolves it from there, or restores it from TemplateFactory
 * when the template_id parameter names a different one. newTemplate and editTemplate both forward
 * to viewTemplate with mode set to edit. saveTemplate and deleteTemplate call commitAndClose on
 * success, while viewList, doneTemplate and cancelTemplate for a new template call close instead.
 */
package com.torrotix.ubuild.web.admin.templates;

import com.torrotix.air.i18n.TranslateMessage;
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
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.Conversation;
import com.torrotix.ubuild.web.util.ConversationLifecycleSupport;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class TemplateTasks extends NotificationAdminSecured
    implements SecureTask, Trailable, ConversationLifecycleSupport {

    /**
     * Shared by all instances and used for the restores in getTemplate and viewList; the name
     * check in saveTemplate calls TemplateFactory.getInstance() again instead.
     */
    private static TemplateFactory factory = TemplateFactory.getInstance();

    /**
     * Prefers the template already in the conversation and goes to the factory only when
     * template_id is present and differs from it. For example, if the conversation holds id 7 and
     * the request sends template_id=9, template 9 is restored and replaces it in the conversation.
     * With no template_id and nothing stored, it throws AttributeMissingException, and a
     * PersistenceException is rethrown as an unchecked RuntimeException.
     */
    public Template getTemplate(HttpServletRequest request) throws AttributeMissingException, 
        DynamicResponseException {
        Template result = null;
        Conversation conversation = getConversation(request);
        Long templateId = Form.getLong(request, "template_id");
        result = (Template) conversation.getAttribute("template");
        if (templateId != null && (result == null || !templateId.equals(result.getId()))) {
            try {
                result = factory.restore(templateId);
            } catch (PersistenceException e) { 
                throw new RuntimeException(e);
            }
            conversation.setAttribute("template", result);
        }
        if (result == null) {
            throw new AttributeMissingException(TranslateMessage.translate("TemplateIsMissing"));
        }
        return result;
    }
    
    @Override
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = null;
        try {
            trail = BreadCrumbTrail.createOpenTemplatesCrumbTrail(getTemplate(request));
        }
        catch (AttributeMissingException same) {
            trail = BreadCrumbTrail.createAdminTemplatesCrumbTrail();
        }
        catch (DynamicResponseException ex) {
            // ignore;
        }
        return trail;
    }

    /**
     * Loads every template into the conversation as template_list for the list JSP, then closes
     * the conversation before forwarding.
     */
    public DynamicResponse viewList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Template[] templateArray = factory.restoreAll();
        conversation.setAttribute("template_list", templateArray);
        conversation.close();
        return new ForwardResponse(jspUrl("list"));
    }
    
    /**
     * The unsaved template put in the conversation is what getTemplate returns in viewTemplate, as
     * long as the request carries no template_id naming another.
     */
    public DynamicResponse newTemplate(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        Template template = new Template();
        conversation.setAttribute("template", template);
        return new ForwardResponse(methodUrl("viewTemplate")).addAttr("mode", "edit");
    }

    public DynamicResponse viewTemplate(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        getOrBeginConversation(request);
        getTemplate(request);
        return new ForwardResponse(jspUrl("view"));
    }
    
    public DynamicResponse editTemplate(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        getOrBeginConversation(request);
        getTemplate(request);
        return new ForwardResponse(methodUrl("viewTemplate")).addAttr("mode", "edit");
    }
    
    /**
     * A new template has no saved view to return to, so the conversation is closed and the list
     * shown; an existing one stays in the conversation and is redisplayed by redirect.
     */
    public DynamicResponse cancelTemplate(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        Template template = getTemplate(request);
        DynamicResponse result;
        if (template.isNew()) {
            conversation.close();
            result = new RedirectResponse(methodUrl("viewList"));
        }
        else {
            result = new RedirectResponse(methodUrl("viewTemplate"));
        }
        return result;
    }
    
    public DynamicResponse doneTemplate(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getOrBeginConversation(request);
        conversation.close();
        DynamicResponse result = new RedirectResponse(methodUrl("viewList"));
        return result;
    }

    
    /**
     * Validates and applies the form to the conversation's template: name is required and must be
     * unique, description defaults to empty, and templateText is required. With no errors the
     * template is stored, the conversation committed and closed, and the browser redirected to the
     * list; otherwise the request forwards back to editTemplate.
     */
    public DynamicResponse saveTemplate(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        Conversation conversation = getConversation(request);
        Template template = getTemplate(request);
        FormErrors errors = new FormErrors();
        
        String name = Form.getString(request, "name");
        if (name != null) {
            boolean inUse = false;
            // Uniqueness is checked by scanning every stored template, with a null-safe name
            // comparison.
            Template[] templates = TemplateFactory.getInstance().restoreAll();
            for (Template conflict : templates) {
                // The template being saved is skipped by equals, so renaming "Nightly" to
                // "Nightly" finds only itself and raises no error.
                if (StringUtils.equals(conflict.getName(), name) && !conflict.equals(template)) {
                    inUse = true;
                    errors.addFieldError("name", TranslateMessage.translate("NameAlreadyInUseError",name));
                    break;
                }
            }
            // A conflicting name is reported but never applied to the template.
            if (!inUse) {
                template.setName(name);
            }
        }
        else {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        
        String description = Form.getString(request, "description");
        // A missing description is stored as an empty string rather than reported as an error.
        if (description != null) {
            template.setDescription(description);
        }
        else {
            template.setDescription("");
        }
        
        String templateText = Form.getString(request, "templateText");
        // Fields are applied one by one while validation is still running, so after a failed save
        // the template keeps whichever values were accepted.
        if (templateText != null) {
            template.setTemplateText(templateText);
        }
        else {
            errors.addFieldError("templateText", TranslateMessage.translate("TemplateTextRequiredError"));
        }
        
        DynamicResponse result;
        if (errors.isEmpty()) {
            template.store();
            conversation.commitAndClose();
            result = new RedirectResponse(methodUrl("viewList"));
        }
        else {
            // Errors are set as a request attribute, so they reach editTemplate through this
            // forward within the same request.
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editTemplate"));
        }
        return result;
    }
    
    public DynamicResponse deleteTemplate(HttpServletRequest request, HttpServletResponse response) 
            throws Exception {
        DynamicResponse dr = null;
        Conversation conversation = getOrBeginConversation(request);
        Template t = getTemplate(request);
        
        try {
            t.delete();
            conversation.commitAndClose();
            dr = new RedirectResponse(methodUrl("viewList"));
        }
        catch (UnableToDeleteException e) {
            request.setAttribute("error", e.getMessage());
            conversation.close();
            dr = new ForwardResponse(methodUrl("viewList"));
        }
        return dr;
    }
    
    
  /**
   * Returns null, so no persistent object is supplied to the base class for these actions.
   */
  @Override
  protected AbstractSecuredPersistent getSecuredPersistent(
      HttpServletRequest request) throws Exception {
    return null;
  }

  /**
   * The list view is the URL given for a conversation that cannot be found.
   */
  @Override
  public String getConversationNotFoundUrl() {
    return methodUrl("viewList");
  }

}
