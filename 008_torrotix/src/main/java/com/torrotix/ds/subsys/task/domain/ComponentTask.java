/*
 * Represents a persisted task bound to an application process request, to a component process
 * request, or to no request. The bound request's id and a notification template name are kept in
 * the inherited property sheet. Each request kind has its own transient cache and a lazy getter
 * that parses the stored id and fetches the request through the deploy runtime factory. The
 * component and application accessors, canUserModify and getEligibleUsers are all built on those
 * two getters. When no explicit mappings exist, eligible users fall back to those who can read the
 * application found through the component request.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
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
@DiscriminatorValue(value = "ComponentTask")
public class ComponentTask extends Task {

    private static final Logger log = Logger.getLogger(ComponentTask.class);

    public static final long serialVersionUID = -532423L;

    public static final String APPLICATION_PROCESS_REQUEST_ID = "applicationProcessRequestId";
    public static final String COMPONENT_PROCESS_REQUEST_ID = "componentProcessRequestId";
    public static final String TEMPLATE_NAME = "templateName";

    /**
     * The request-taking constructor fills at most one of the two caches; the other stays null
     * unless its id property is present in the property sheet.
     */
    @Transient
    private transient ApplicationProcessRequest applicationProcessRequest;
    @Transient
    private transient ComponentProcessRequest componentProcessRequest;

    /**
     * No-argument constructor for the persistence layer; it sets no properties, so the property
     * sheet comes only from stored data.
     */
    private ComponentTask() { }

    public ComponentTask(String name, String templateName,
                         ProcessRequestBase request) {
        super(name);

        PropSheet properties = getPropSheet();

        properties.setPropValue(TEMPLATE_NAME, templateName);
        // The request's type picks which id property is written. Any request that is not an
        // ApplicationProcessRequest is cast to ComponentProcessRequest, so any other type fails
        // with ClassCastException.
        if (request instanceof ApplicationProcessRequest) {
            properties.setPropValue(APPLICATION_PROCESS_REQUEST_ID, request.getId().toString());
            this.applicationProcessRequest = (ApplicationProcessRequest) request;
        }
        else {
            properties.setPropValue(COMPONENT_PROCESS_REQUEST_ID, request.getId().toString());
            this.componentProcessRequest = (ComponentProcessRequest) request;
        }
    }

    /**
     * Creates a task that is not bound to a process request; only the template name is set.
     */
    public ComponentTask(String name, String templateName) {
        super(name);

        PropSheet properties = getPropSheet();

        properties.setPropValue(TEMPLATE_NAME, templateName);
    }

    @Override
    public boolean canUserModify(SecurityUser user) {
        try {
            // Both lookups run only for their side effect; a SecurityException from either one
            // refuses modification before the inherited check runs.
            getComponentProcessRequest();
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

    public Component getComponent() {
        return getComponentProcessRequest().getComponent();
    }

    public Application getApplication() {
        // The application is reached only through the component process request. A task built with
        // an application request, or with no request, has no component id, so this returns null.
        ComponentProcessRequest componentProcessRequest = getComponentProcessRequest();
        if (componentProcessRequest == null) {
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "Cannot find component process request %s for component task %s.",
                        getPropSheet().getPropValue(COMPONENT_PROCESS_REQUEST_ID),
                        getId()));
            }

            return null;
        }

        return componentProcessRequest.getApplication();
    }

    public ApplicationProcessRequest getApplicationProcessRequest() {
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

    public ComponentProcessRequest getComponentProcessRequest() {
        // Lazy load: the id is parsed and fetched only when nothing is cached. With no stored id,
        // or a null result from the factory, the method returns null and the next call tries
        // again.
        if (this.componentProcessRequest == null) {
            String processRequestIdString = getPropSheet().getPropValue(COMPONENT_PROCESS_REQUEST_ID);

            if (processRequestIdString != null) {
                UUID processRequestId = UUID.fromString(processRequestIdString);
                this.componentProcessRequest =
                        getDeployRuntimeFactory()
                                .getComponentProcessRequest(processRequestId);
            }
        }

        return this.componentProcessRequest;
    }

    @Override
    public List<SecurityUser> getEligibleUsers() {
        boolean hasResourceRoleMappings =
                getResourceRoleMappings() != null && !getResourceRoleMappings().isEmpty();

        boolean hasMemberMappings =
                getMemberMappings() != null && !getMemberMappings().isEmpty();

        // Explicit resource-role or member mappings take precedence. Read access on the
        // application is used only when both mappings are null or empty, and a missing application
        // gives an empty immutable list.
        if (hasResourceRoleMappings || hasMemberMappings) {
            return super.getEligibleUsers();
        }
        else {
            List<SecurityUser> result;

            Application application = getApplication();
            if (application == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Cannot find component for component task " + getId()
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

        if (obj instanceof ComponentTask) {
            ComponentTask other = (ComponentTask) obj;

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
        // for every ComponentTask, whatever its runtime subclass.
        hash = hash * 31 + ComponentTask.class.hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // The runtime class name is used, so a subclass or proxy may print under its own simple
        // name.
        return this.getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
}
