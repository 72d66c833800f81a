/*
 * Builds the Hibernate query for a filtered table of deploy entities, turning a few request
 * filters into subquery restrictions alongside the inherited filter handling. createCriteria
 * starts from a criteria aliased "parentEntity" that comes from the deploy runtime factory. It
 * then consumes the "tags" and "requiredActions" filters, adding EXISTS or IN subqueries and
 * removing those filters afterwards. When an owner was given, it also limits rows to the items in
 * the owner's listed collection. getResult adds an EQUALS 0 filter on ghostedDate and a default
 * "name" ordering when the mapped class has those properties, then delegates to the inherited
 * getResult.
 */
package com.torrotix.ds.web.util;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.hibernate.HibernateResourceFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.metadata.ClassMetadata;

public class DeployTableFilter<T> extends WebextTableFilter<T> {

    private static final Logger log = Logger.getLogger(DeployTableFilter.class);

    /**
     * Entity whose collection bounds the returned rows; null leaves createCriteria without an
     * owner restriction.
     */
    private AbstractEntity<?> owner = null;

    /**
     * Collection property on owner whose item ids are allowed; read only when owner is non-null.
     */
    private String ownerListParam = null;

    private final DeployRuntimeFactory deployRuntimeFactory = FactoryLookup.getDeployRuntimeFactory();


    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        super(uriInfo, request, clazz);
    }


    public DeployTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz,
            AbstractEntity<?> owner, String ownerListParam) {
        this(uriInfo, request, clazz);

        this.owner = owner;
        this.ownerListParam = ownerListParam;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Criteria createCriteria() {
        final HibernateResourceFactory hibernateFactory =
                (HibernateResourceFactory) SecurityConfiguration.getResourceFactory();
        // The "parentEntity" alias is what each tag subquery correlates against through eqProperty
        // below.
        Criteria result = deployRuntimeFactory.generateCriteria(getFilterClass(),
                "parentEntity");

        // Treat tag filter different from all others.
        QueryFilter.Filter tagFilter = getFilter("tags");
        if (tagFilter != null) {
            // Each tag adds its own EXISTS subquery, so the tags combine with AND: with EQUALS and
            // tags [a, b], only entities carrying both a and b are kept.
            for (Object rawTagName : tagFilter.getValues()) {
                String tagName = (String) rawTagName;
                DetachedCriteria tagCriteria = DetachedCriteria.forClass(getFilterClass(), "childEntity");
                tagCriteria.setProjection(Projections.property("id"));
                // Ties the subquery row to the outer row, turning EXISTS into a per-entity test.
                tagCriteria.add(Restrictions.eqProperty("childEntity.id","parentEntity.id"));

                if (tagFilter.getFilterType() == QueryFilter.FilterType.EQUALS) {
                    tagCriteria.createCriteria("tags").add(Restrictions.eq("name", tagName));
                }
                else if (tagFilter.getFilterType() == QueryFilter.FilterType.LIKE) {
                    // Case-insensitive substring match: tag value "prod" matches a tag named
                    // "Production".
                    tagCriteria.createCriteria("tags").add(Restrictions.ilike("name", "%" + tagName + "%"));
                }
                else {
                    // Any filter type other than EQUALS or LIKE aborts building the whole query.
                    throw new TranslatableException("Filter type '%s' for tag '%s' is not handled by DeployTableFilter. Only '%s' or '%s' are acceptable filter types for component tags.",
                        new Object[] {tagFilter.getFilterType().toString(), tagName, QueryFilter.FilterType.EQUALS.toString(), QueryFilter.FilterType.LIKE.toString()});
                }
                result.add(Subqueries.exists(tagCriteria));
            }
            // Removed once translated, so the tag filter is not left for the inherited filter
            // handling.
            removeFilter("tags");
        }

        QueryFilter.Filter actionsFilter = getFilter("requiredActions");
        if (actionsFilter != null) {
            // Each action adds a separate IN restriction, so the current user must hold every
            // listed action on a row for it to be returned.
            for (Object actionNameObject : actionsFilter.getValues()) {
                String actionName = (String) actionNameObject;
                Action action =
                        SecuritySchemaHelper.getInstance().getActionForSecuredClass(getFilterClass(), actionName);
                SecurityUser user = UserLookup.getUser();

                // An action name unknown for the filter class fails the request instead of being
                // ignored.
                if (action == null) {
                    throw new IllegalArgumentException("Action " + actionName
                            + " could not be found for type " + getFilterClass() + ".");
                }

                DetachedCriteria subcriteria =
                        hibernateFactory.getCriteriaForResourcesUserHasActionTo(
                                user, action, action.getResourceType());

                // The entity's resourceId must be among the resource ids the security subquery
                // returns for this user, action and resource type.
                result.add(Subqueries.propertyIn("resourceId", subcriteria));
            }
            removeFilter("requiredActions");
        }

        // Selects the ids of the items in the owner's collection; with ownerListParam
        // "components", only entities listed in owner.components pass.
        if (owner != null) {
            DetachedCriteria dc = DetachedCriteria.forClass(owner.getClass());
            dc.add(Restrictions.idEq(owner.getId()));
            dc.createAlias(ownerListParam, "joinListItem");
            dc.setProjection(Projections.property("joinListItem.id"));

            result.add(Subqueries.propertyIn("id", dc));
        }

        return result;
    }


    @Override
    public QueryResult<T> getResult(Criteria criteria) {
        // Class metadata from the current session's factory tells which mapped properties exist
        // before filters or ordering refer to them.
        SessionFactory factory = WebConfiguration.getInstance().getSessionLookup().getSession().getSessionFactory();
        ClassMetadata classMetadata = factory.getClassMetadata(getFilterClass());
        Set<String> propertyNames = new HashSet<String>();
        Collections.addAll(propertyNames, classMetadata.getPropertyNames());

        // Only classes mapped with ghostedDate get this filter, which keeps rows whose ghostedDate
        // equals 0.
        if (propertyNames.contains("ghostedDate")) {
            addFilter("ghostedDate", QueryFilter.FilterType.EQUALS, 0L);
        }

        // set the default order field
        if (getOrderField() == null) {
            // Name ordering applies only when the request set no order field and the class maps a
            // "name" property.
            if (propertyNames.contains("name")) {
                setOrderField("name");
            }
        }

        return super.getResult(criteria);
    }

}
