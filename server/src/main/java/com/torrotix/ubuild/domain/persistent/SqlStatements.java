/*
 * Holds a map from statement name to SQL text, and keeps a static per-class cache of these
 * holders. The first request for a class looks up that class's sql-statements-factory bean through
 * SpringSupport, asks it to build the statements, and caches the result. Later requests for the
 * same class return the cached instance. Both lookups are synchronized on the class, so one thread
 * at a time reads or fills the cache.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.ubuild.spring.SpringSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents the SQL statements for a table.
 */
public class SqlStatements {

    /**
     * Cache of Class to SqlStatements; entries are added and never removed.
     */
    private static Map class2instance = new HashMap();

    public static synchronized SqlStatements getStatements(Object o) {
        SqlStatements result = null;
        // Uses the runtime class, so a subclass instance gets its own cache entry, not its
        // superclass's.
        result = getStatements(o.getClass());
        return result;
    }

    public static synchronized SqlStatements getStatements(Class clazz) {
        SqlStatements result = (SqlStatements) class2instance.get(clazz);
        // A factory that returns null is not remembered, so the factory is asked again on the next
        // request.
        if (result == null) {
            SqlStatementsFactory factory = (SqlStatementsFactory)
                SpringSupport.getInstance().getBeanFor(clazz, "sql-statements-factory");
            result = factory.createStatementsFor(clazz);
            class2instance.put(clazz, result);
        }
        return result;
    }

    private Map name2sql = new HashMap();

    public void addStatement(String name, String sql) {
        // A name that is already present is overwritten, so the last statement added with a name
        // wins.
        name2sql.put(name, sql);
    }

    public String getStatement(String name) {
        // Returns null for a name that was never added.
        return (String) name2sql.get(name);
    }

    public String[] getStatementNameArray() {
        String[] result = null;
        Set keySet = name2sql.keySet();
        // The order follows HashMap key iteration, which is not guaranteed.
        result = new String[keySet.size()];
        keySet.toArray(result);
        return result;
    }
}
