package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the enabled hibernate filters.
 *
 */
public class HibernateFilterConfig implements Iterable<HibernateFilter> {

    private static final Logger log = LoggerFactory.getLogger(HibernateFilterConfig.class);

    /**
     * Filters are matched by HibernateFilter equality. The set has no synchronization and no
     * defined iteration order.
     */
    Set<HibernateFilter> hibernateFilters;

    public HibernateFilterConfig() {
        hibernateFilters = new HashSet<HibernateFilter>();
    }

    /**
     * Clears like disableAllFilters, but without the trace message.
     */
    public void reset() {
        hibernateFilters.clear();
    }

    /**
     * Get the list of enabled filter names.
     * @return A list that is safe to modify.
     */
    public List<String> getEnabledFilters() {
        // Returns a fresh copy, so later filter changes don't affect it. Order follows the set's
        // iteration, not the order filters were enabled.
        List<String> filterNames = new ArrayList<String>(hibernateFilters.size());
        for (HibernateFilter filter : hibernateFilters) {
            filterNames.add(filter.getName());
        }
        return filterNames;
    }
    
    public boolean disableFilter(String filterName) {
        if(filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null."); //$NON-NLS-1$
        }
       

        // The guard builds the message only when tracing is on.
        if (log.isTraceEnabled()) {
            Thread currentThread = Thread.currentThread();
            StringBuilder msg = new StringBuilder("Disabling hibernate filter '"); //$NON-NLS-1$
            msg.append(filterName);
            msg.append("' for Thread-"); //$NON-NLS-1$
            msg.append(currentThread.getId());
            msg.append(":"); //$NON-NLS-1$
            msg.append(currentThread.getName());
            msg.append("."); //$NON-NLS-1$
            log.trace(msg.toString());
        }

        // Removal depends on HibernateFilter equality matching a filter built from the name alone.
        // Returns false when no such filter was enabled.
        return hibernateFilters.remove(new HibernateFilter(filterName));
    }

    /**
     * Disable all filters.
     */
    public void disableAllFilters() {
        if (log.isTraceEnabled()) {
            Thread currentThread = Thread.currentThread();
            StringBuilder msg = new StringBuilder("Disabling all hibernate filters for Thread-"); //$NON-NLS-1$
            msg.append(currentThread.getId());
            msg.append(":"); //$NON-NLS-1$
            msg.append(currentThread.getName());
            msg.append("."); //$NON-NLS-1$
            log.trace(msg.toString());
        }

        hibernateFilters.clear();
    }

    /**
     * Enable the named filter.
     * @param filterName The name of the filter.
     * @return The hibernate filter that was enabled.
     */
    public HibernateFilter enableFilter(String filterName) {
        if(filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null."); //$NON-NLS-1$
        }

        if (log.isTraceEnabled()) {
            Thread currentThread = Thread.currentThread();
            StringBuilder msg = new StringBuilder("Enabling filter '"); //$NON-NLS-1$
            msg.append(filterName);
            msg.append("' for Thread-"); //$NON-NLS-1$
            msg.append(currentThread.getId());
            msg.append(":"); //$NON-NLS-1$
            msg.append(currentThread.getName());
            msg.append("."); //$NON-NLS-1$
            log.trace(msg.toString());
        }

        HibernateFilter filter = new HibernateFilter(filterName);
        hibernateFilters.add(filter);
        return filter;
    }

    /**
     * Enable the filter and push the parameters onto the filter.
     * @param filterName The name of the filter.
     * @param parameters An optional mapping of the name of filter
     * parameters to the value of the filter parameters.
     * @return The hibernate filter that was enabled.
     */
    public HibernateFilter enableFilter(String filterName, Map<String, Object> parameters) {
        if(filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null."); //$NON-NLS-1$
        }

        // The delegate also validates the name and writes the trace message.
        HibernateFilter filter = enableFilter(filterName);

        // Null parameters are allowed and leave the filter enabled without parameters.
        if (parameters != null) {
            Set<Map.Entry<String, Object>> entrySet = parameters.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                filter.pushParameter(entry.getKey(), entry.getValue());
            }
        }

        return filter;
    }

    public HibernateFilter getFilter(String filterName) {
        if(filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null."); //$NON-NLS-1$
        }

        // Linear scan by name. Returns null when the filter is not enabled.
        for (HibernateFilter filter : hibernateFilters) {
            if(filterName.equals(filter.getName())) {
                return filter;
            }
        }

        return null;
    }

    @Override
    public Iterator<HibernateFilter> iterator() {
        // This iterator runs over the live set, so enabling or disabling filters during iteration
        // makes the HashSet iterator fail.
        return hibernateFilters.iterator();
    }
}
