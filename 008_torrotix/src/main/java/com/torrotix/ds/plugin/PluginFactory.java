/*
 * Provides Hibernate lookups for one plugin entity class, chosen by the subclass, plus soft
 * deletion. The queries built here match only rows with ghostedDate = 0, meaning not deleted.
 * "Latest" lookups pick the highest pluginVersion for a plugin id or name. deletePlugin marks the
 * plugin with the current time instead of removing the row, and ghosts any resource role that no
 * longer has a live plugin.
 */
package com.torrotix.ds.plugin;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * The subclass's getPluginClass supplies both the Criteria root and the entity name used in the
 * HQL queries.
 */
public abstract class PluginFactory<T extends Plugin> extends DatabaseFactory {
    public abstract Class<T> getPluginClass();

    public abstract T createPlugin(String id, Long version);

    /**
     * Expects at most one live row per id and version; Hibernate's uniqueResult throws when more
     * than one row matches.
     */
    public T getPlugin(String id, Long version) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("pluginId", id));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginVersion", version));

        T result = (T) criteria.uniqueResult();

        // HACK: if this fails, then if this plugin ID is for air, look for it in anthill3
        if (result == null && id.indexOf(".air.") > -1) {
            // String.replace rewrites every ".air." occurrence. The recursive call keeps rewriting
            // only while the new id still contains the segment and still finds nothing, and each
            // rewrite removes occurrences, so it terminates.
            String oldId = id.replace(".air.", ".anthill3.");
            result = getPlugin(oldId, version);
        }

        return result;
    }

    public T getPluginVersionForName(String name, Long version) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("name", name));
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginVersion", version));

        T result = (T) criteria.uniqueResult();
        return result;
    }

    public T getLatestPluginVersion(String id) {
        Criteria criteria = getSession().createCriteria(getPluginClass());

        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("pluginId", id));
        criteria.addOrder(Order.desc("pluginVersion"));
        // Sorting by version descending and capping at one row makes uniqueResult return the
        // highest live version, or null when none exists.
        criteria.setMaxResults(1);

        T result = (T) criteria.uniqueResult();
        return result;
    }

    public T getPluginForId(UUID id) {
        return (T) getEntityForId(getPluginClass(), id, getPluginClass().getSimpleName());
    }

    public T getPluginForName(String name) {
        return (T) getUnghostedEntityForName(getPluginClass(), name);
    }

    public List<T> getAllPluginsForName(String name) {
        Criteria criteria = getSession().createCriteria(getPluginClass());

        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("name", name));

        List<T> result = criteria.list();
        return result;
    }

    public List<T> getAllPlugins() {
        Criteria criteria = getSession().createCriteria(getPluginClass());

        criteria.add(Restrictions.eq("ghostedDate", 0L));
        // ignoreCase sorts names case-insensitively, so "alpha" and "Beta" come out in that order.
        criteria.addOrder(Order.asc("name").ignoreCase());

        List<T> result = criteria.list();
        return result;
    }

    public List<T> getPluginsLikeName(String name) {
        Criteria criteria = getSession().createCriteria(getPluginClass());

        // No wildcards are added, so callers must put % in the name themselves; this match ignores
        // case.
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.addOrder(Order.asc("name").ignoreCase());

        List<T> result = criteria.list();
        return result;
    }

    public List<T> getLatestPlugins() {
        // The correlated subquery takes, for each pluginId, the maximum version among live rows
        // only. For example, with live versions 3 and 5 and a ghosted 6, version 5 is returned.
        Query query = getSession().createQuery(
            "select p from " + getPluginClass().getSimpleName() + " p where p.ghostedDate = 0 "
                    + "and p.pluginVersion = (select max(p2.pluginVersion) from " + getPluginClass().getSimpleName()
                    + " p2 where p2.pluginId = p.pluginId and p2.ghostedDate = 0) order by p.name");

        List<T> result = query.list();
        return result;
    }

    public List<T> getLatestPluginsLikeName(String name) {
        // Unlike getPluginsLikeName, this like is not made case-insensitive, and the bound name is
        // used as given, with no wildcards added.
        Query query = getSession().createQuery("select p from " + getPluginClass().getSimpleName()
                + " p where p.ghostedDate = 0 "
                + "and p.pluginVersion = (select max(p2.pluginVersion) from " + getPluginClass().getSimpleName()
                + " p2 where p2.pluginId = p.pluginId and p2.ghostedDate = 0) and p.name like :name order by p.name");

        query.setParameter("name", name);

        List<T> result = query.list();
        return result;
    }

    public T getLatestPluginForName(String name) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("name", name));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);

        return (T) criteria.uniqueResult();
    }

    public T getLatestPluginForId(UUID id) {
        Criteria criteria = getSession().createCriteria(getPluginClass());
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("id", id));
        criteria.addOrder(Order.desc("pluginVersion"));
        criteria.setMaxResults(1);

        return (T) criteria.uniqueResult();
    }

    public void deletePlugin(T plugin) {

        // The permission check runs before any field is changed.
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");

        final long ghostedDate = System.currentTimeMillis();
        // Deletion only sets the timestamp. The same value is reused for the plugin's resource
        // roles so that they share one ghosted date.
        plugin.setGhostedDate(ghostedDate);

        if (plugin instanceof AutomationPlugin) {
            AutomationPlugin automationPlugin = (AutomationPlugin) plugin;
            // handle dangling resource roles
            deleteResourceRoles(automationPlugin, ghostedDate);
        }

    }

    /**
     * A role is ghosted only when every plugin linked to it is already ghosted. This includes the
     * plugin just deleted, whose date was set before this call. For example, a role shared with a
     * live plugin is kept, while a role used only by the deleted plugin is ghosted.
     */
    private void deleteResourceRoles(AutomationPlugin automationPlugin, final long ghostedDate) {
        List<ResourceRole> resourceRoles = automationPlugin.getResourceRoles();
        for (ResourceRole resourceRole : resourceRoles) {
            boolean canDelete = true;
            List<AutomationPlugin> plugins = resourceRole.getPlugins();
            for (Plugin pluginForResourceRole : plugins) {
                if (pluginForResourceRole.getGhostedDate() == 0) {
                    canDelete = false;
                    break;
                }
            }

            if (canDelete) {
                resourceRole.setGhostedDate(ghostedDate);
            }

        }
    }

}
