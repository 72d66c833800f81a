/*
 * Runs the admin pages for artifact sets: a list of active sets, a popup in which a set is
 * created, edited and saved, and an action that deletes one. getArtifactSet resolves the set from
 * the artifactSetId parameter and caches it in the request attribute "artifactSet", so repeated
 * lookups within one request share one object. New, edit and failed saves all end in
 * viewArtifactSet, which renders the popup, and a successful save closes it. Saves and deletes
 * commit the current unit of work themselves, and assertPermission requires the SYSTEM_TAB
 * permission.
 */
package com.torrotix.ubuild.web.admin.artifacts;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.AuthorizationRuntimeException;
import com.torrotix.ubuild.domain.security.SystemFunction;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.BaseTasks;
import com.torrotix.ubuild.web.controller.ClosePopupResponse;
import com.torrotix.ubuild.web.controller.DynamicResponse;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.controller.ForwardResponse;
import com.torrotix.ubuild.web.controller.RedirectResponse;
import com.torrotix.ubuild.web.util.BreadCrumb;
import com.torrotix.ubuild.web.util.BreadCrumbTrail;
import com.torrotix.ubuild.web.util.DynamicResponseException;
import com.torrotix.ubuild.web.util.FormErrors;
import com.torrotix.ubuild.web.util.SecureTask;
import com.torrotix.ubuild.web.util.Trailable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tasks for managing the list of artifact sets.
 */
public class ArtifactSetTasks 
        extends BaseTasks 
        implements SecureTask, Trailable {

    /**
     * Find an artifact set in the request.
     * @param request
     * @param required Make sure the result is not null.
     * @return an ArtifactSet or null.
     * @throws DynamicResponseException If required and no artifact set is found.
     */
    public ArtifactSet getArtifactSet(HttpServletRequest request, boolean required) 
    throws DynamicResponseException {
        ArtifactSet result = null;
        
        Long artifactSetId = Form.getId(request, "artifactSetId");
        
        result = (ArtifactSet) request.getAttribute("artifactSet");
        if (artifactSetId != null) {
            // Restores only when nothing is cached or the cached set has another id. With no
            // artifactSetId parameter, the cached set or null is returned unchanged.
            if ((result == null) || !artifactSetId.equals(result.getId())) {
                try {
                    result = ArtifactSetFactory.getInstance().restore(artifactSetId);
                }
                catch (PersistenceException e) {
                    // The checked PersistenceException is wrapped, with its cause, in the
                    // unchecked PersistenceRuntimeException, so the method only declares
                    // DynamicResponseException.
                    throw new PersistenceRuntimeException(
                            TranslateMessage.translate("ArtifactRestoreException"), e);
                }
                request.setAttribute("artifactSet", result);
            }
        }
        
        if ((result == null) && required) {
            // Instead of returning null, a required lookup aborts the task with a redirect to the
            // list carried by the exception.
            throw new DynamicResponseException(new RedirectResponse(methodUrl("viewList")));
        }
        
        return result;
    }

    /**
     * Show the list of artifact set.
     */
    public DynamicResponse viewList(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Only active sets are listed, while saveArtifactSet can bring an inactive set back when
        // its name is reused.
        request.setAttribute("artifactSetList", ArtifactSetFactory.getInstance().restoreAllActive());
        return new ForwardResponse(jspUrl("viewArtifactSetList"));
    }
    
    /**
     * Create a new artifact set.
     */
    public DynamicResponse newArtifactSet(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // No set is loaded, so the popup opens empty and saving it creates a new set unless the
        // name matches an inactive one.
        return new ForwardResponse(methodUrl("editArtifactSet"));
    }
    
    /**
     * Set the edit mode to true.
     */
    public DynamicResponse editArtifactSet(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Edit mode is set before forwarding, so one popup view serves both viewing and editing.
        setEditMode(request);
        return new ForwardResponse(methodUrl("viewArtifactSet"));
    }
    
    /**
     * Show the artifact set popup window.
     */
    public DynamicResponse viewArtifactSet(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Not required, because a null result is valid while a set is being created.
        getArtifactSet(request, false);
        
        return new ForwardResponse(jspUrl("artifactSetPopup"));
    }

    /**
     * Close the popup window.
     */
    public DynamicResponse cancelArtifactSet(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        return new ClosePopupResponse();
    }

    
    /**
     * Save the artifact set (as in OK in the popup window).
     */
    public DynamicResponse saveArtifactSet(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // save the artifact set
        DynamicResponse result = null;
        // Null when creating; otherwise the set being edited, found through artifactSetId.
        ArtifactSet artifactSet = getArtifactSet(request, false);
        ArtifactSet conflict = null;
        
        FormErrors errors = new FormErrors();
        
        String name = Form.get(request, "name");
        String description = Form.get(request, "description");
        
        // A missing name only adds an error; the conflict lookup by name runs only when a name was
        // given.
        if (name == null) {
            errors.addFieldError("name", TranslateMessage.translate("NameIsRequiredError"));
        }
        else {
            conflict = ArtifactSetFactory.getInstance().restoreForName(name);
        }
        
        // check for errors
        if (conflict != null) {
            // A conflict with the set being edited is ignored, so saving a set under its own name
            // passes.
            if (!conflict.equals(artifactSet)) {
                // An inactive namesake takes over the save. Editing set A and entering the name of
                // inactive set B stores and reactivates B with the new description, leaving A
                // unchanged; when creating, B is reused instead of a new set being made.
                if (conflict.isInactive()) {
                    // undelete this one
                    artifactSet = conflict;
                }
                else {
                    errors.addFieldError("name", TranslateMessage.translate("ArtifactNameUsedError", name));
                }
            }
        }

        if (errors.isEmpty()) {
            if (artifactSet == null) {
                artifactSet = new ArtifactSet(name);
            }
            else {
                artifactSet.setName(name);
            }
            artifactSet.setDescription(description);
            // Cleared on every successful save, which is what reactivates a reused inactive set.
            artifactSet.setInactive(false);

            artifactSet.store();
            
            // The popup is closed only after the commit returns.
            UnitOfWork.getCurrent().commit();
            
            result = new ClosePopupResponse();
        }
        else {
            // The errors travel in the request to editArtifactSet, which sets edit mode again and
            // redisplays the popup; the artifactSetId parameter still locates the same set.
            request.setAttribute("errors", errors);
            result = new ForwardResponse(methodUrl("editArtifactSet"));
        }
        
        return result;
    }
    
    /**
     * Remove an artifact set.
     */
    public DynamicResponse removeArtifactSet(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        // Required, so a missing set redirects to the list before anything is deleted or
        // committed.
        ArtifactSet artifactSet = getArtifactSet(request, true);
        artifactSet.delete();
        
        UnitOfWork.getCurrent().commit();

        return new RedirectResponse(methodUrl("viewList"));
    }
    
    public String getConversationNotFoundUrl() {
        return methodUrl("viewList");
    }
    
    
    public void assertPermission() throws AuthorizationRuntimeException {
        SystemFunction.assertPermission(UBuildAction.SYSTEM_TAB);
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.ubuild.web.util.Trailable#getTrail(javax.servlet.http.HttpServletRequest)
     */
    public BreadCrumbTrail getTrail(HttpServletRequest request) {
        BreadCrumbTrail trail = BreadCrumbTrail.createSystemCrumbTrail();
        // One crumb for the artifact set list is appended to the shared system crumb trail.
        trail.add(new BreadCrumb(TranslateMessage.translate("ArtifactSets"), methodUrl("viewList")));
        return trail;
    }
}
