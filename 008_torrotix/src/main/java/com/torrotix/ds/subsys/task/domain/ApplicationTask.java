/*
 * Represents a persisted task tied to one application process request. The request id and a
 * notification template name are kept in the inherited property sheet rather than in their own
 * fields. The constructor writes both properties and caches the request object in a transient
 * field. After a reload that field is empty, so getApplicationProcessRequest rebuilds it from the
 * stored id through the deploy runtime factory and caches it again. getApplication, canUserModify
 * and getEligibleUsers all go through that lookup. When no explicit mappings exist, eligible users
 * fall back to those who can read the application.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Instances are kept in the second-level cache region deployServerCache with read-write
 * concurrency, and the discriminator value marks stored rows as this subclass.
 */
@Cache( region="deployServerCache", usage=CacheConcurrencyStrategy.READ_WRITE)
@Entity
@DiscriminatorValue(value = "ApplicationTask")
public class ApplicationTask extends Task {

    private static final Logger log = Logger.getLogger(ApplicationTask.class);

    public static final long serialVersionUID = -532423L;

    public static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";
    public static final String TEMPLATE_NAME = "templateName";

    /**
     * Cache of the resolved request, excluded from both the database and serialization, so the id
     * in the property sheet is the only lasting link to it.
     */
    @Transient
    private transient ApplicationProcessRequest applicationProcessRequest;

    /**
     * No-argument constructor for the persistence layer; it sets no properties, so the property
     * sheet comes only from stored data.
     */
    private ApplicationTask() { }

    public ApplicationTask(String name, String templateName,
                           ApplicationProcessRequest request) {
        super(name);

        PropSheet properties = getPropSheet();

        properties.setPropValue(TEMPLATE_NAME, templateName);
        // The id is stored as its string form and parsed back with UUID.fromString on lookup; a
        // null request or null id fails here with NullPointerException.
        properties.setPropValue(APPLICATION_PROCESS_REQUEST_ID, request.getId().toString());

        this.applicationProcessRequest = request;
    }

    @Override
    public boolean canUserModify(SecurityUser user) {
        try {
            // The request is resolved only for its side effect: if that lookup throws
            // SecurityException, the user is refused before the inherited permission check runs.
            getApplicationProcessRequest();
        }
        catch (SecurityException e) {
            return false;
        }

        return super.canUserModify(user);
    }

    public String getNotificationTemplateName() {
        return getPropSheet().getPropValue(TEMPLATE_NAME);
    }

    public Application getApplication() {
        ApplicationProcessRequest applicationProcessRequest = getApplicationProcessRequest();
        if (applicationProcessRequest == null) {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "Cannot find application process request %s for application task %s.",
                        getPropSheet().getPropValue(APPLICATION_PROCESS_REQUEST_ID),
                        getId()));
            }

            return null;
        }

        return applicationProcessRequest.getApplication();
    }

    public ApplicationProcessRequest getApplicationProcessRequest() {
        // Lazy load: the stored id is parsed and fetched only when nothing is cached. If no id is
        // stored, or the factory returns null, the method returns null and the next call tries the
        // fetch again.
        if (this.applicationProcessRequest == null) {
            String processRequestIdString = getPropSheet().getPropValue(APPLICATION_PROCESS_REQUEST_ID);

            if (processRequestIdString != null) {
                UUID processRequestId = UUID.fromString(processRequestIdString);
                this.applicationProcessRequest =
                        getDeployRuntimeFactory()
                                .getApplicationProcessRequest(processRequestId);
            }
        }

        return this.applicationProcessRequest;
    }

    @Override
    public List<SecurityUser> getEligibleUsers() {
        boolean hasResourceRoleMappings =
                getResourceRoleMappings() != null && !getResourceRoleMappings().isEmpty();

        boolean hasMemberMappings =
                getMemberMappings() != null && !getMemberMappings().isEmpty();

        // Explicit resource-role or member mappings take precedence. Users are derived from read
        // access on the application only when both mappings are null or empty, and a missing
        // application gives an empty immutable list.
        if (hasResourceRoleMappings || hasMemberMappings) {
            return super.getEligibleUsers();
        }
        else {
            List<SecurityUser> result;

            Application application = getApplication();
            if (application == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot find application for application task " + getId()
                                                      + ".\nUnable to determine eligible users. Returning that no users are eligible.");
                }
                result = Collections.emptyList();
            }
            else {
                SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
                Action viewAction = helper.getReadActionForSecuredClass(Application.class);
                result = helper.getUsersWithActionOnObject(application, viewAction);
            }

            return result;
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ApplicationTask) {
            ApplicationTask other = (ApplicationTask) obj;

            // Equality rests only on the persisted id, so two loaded copies of the same row
            // compare equal, whatever else differs between them.
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Worked form: hash = 31 * (31 + class hash) + id hash, so equal ids give equal hashes
        // for every ApplicationTask, whatever its runtime subclass.
        hash = hash * 31 + ApplicationTask.class.hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
