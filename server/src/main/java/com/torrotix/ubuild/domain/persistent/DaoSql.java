/*
 * Stores and loads persistent objects through JDBC, keeping each one as a row of id, version,
 * class name and XML data, with the XML written and read by marshallers looked up by class. Each
 * operation fetches its SQL text by name from the injected statement set, takes a connection from
 * the injected data source, binds values through setParameters and rebuilds objects with
 * restore(ResultSet), which consumes one row per call and returns null when rows run out. Query
 * helpers check that the count of '?' placeholders equals the count of supplied values before
 * running anything. Security helpers expand a $RESOURCE_IDS$ marker either into bound placeholders
 * or into a subquery. setSqlStatements and setDataSource must both be called before any database
 * method, since those methods dereference both fields.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.security.UBuildResourceType;

import java.io.Reader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A generic SQL DAO implementation.
 * 
 */
public class DaoSql <P extends Persistent> extends Dao<P> {
    
    private static final Logger log = Logger.getLogger(DaoSql.class.getName());
    
    /**
     * Keys looked up in the injected SqlStatements by getStatement; each names the SQL for one
     * basic operation.
     */
    protected static final String INSERT = "INSERT";
    protected static final String UPDATE = "UPDATE";
    protected static final String RESTORE = "RESTORE";
    protected static final String RESTORE_ALL = "RESTORE_ALL";
    protected static final String DELETE = "DELETE";

    public static final String NEWLINE = System.getProperty("line.separator");
    
    /**
     * Key for the statement that reads one named handle by id; it must have exactly one
     * placeholder, because restoreNamedHandle binds only the id.
     */
    private static final String RESTORE_NAMED_HANDLE = "RESTORE_NAMED_HANDLE";
    /**
     * Subquery that selects distinct ids of enabled resources of one type that sit in a team space
     * where the user holds a role granting an action, either directly or through a group. The role
     * action must match the resource's role, or both roles must be null. It has five placeholders
     * in this order: resource type id, action id, user id, action id, user id, which is the order
     * getParametersForViewableProjectSecurityCheck builds.
     */
    private static final String RESOURCE_ID_SQL = "select\n" + 
    		"        distinct sec_resource_for_team.sec_resource_id\n" + 
    		"    from\n" + 
    		"        sec_resource_for_team \n" + 
    		"    inner join\n" + 
    		"        sec_resource \n" + 
    		"            on sec_resource_for_team.sec_resource_id=sec_resource.id \n" + 
    		"    left outer join\n" + 
    		"        sec_resource_role \n" + 
    		"            on sec_resource_for_team.sec_resource_role_id=sec_resource_role.id \n" + 
    		"    left outer join\n" + 
    		"        sec_resource_type \n" + 
    		"            on sec_resource_role.sec_resource_type_id=sec_resource_type.id \n" + 
    		"    inner join\n" + 
    		"        sec_team_space \n" + 
    		"            on sec_resource_for_team.sec_team_space_id=sec_team_space.id \n" + 
    		"    where\n" + 
    		"        sec_resource.sec_resource_type_id= ? \n" + 
    		"        and sec_resource.enabled= 'Y' \n" + 
    		"        and (\n" + 
    		"            sec_resource_for_team.sec_team_space_id in (\n" + 
    		"                select\n" + 
    		"                    sec_user_role_on_team.sec_team_space_id as selected_role_id \n" + 
    		"                from\n" + 
    		"                    sec_user_role_on_team \n" + 
    		"                where\n" + 
    		"                    sec_user_role_on_team.sec_role_id in (\n" + 
    		"                        select\n" + 
    		"                            sec_role_action.sec_role_id as selected_role_id \n" + 
    		"                        from\n" + 
    		"                            sec_role_action \n" + 
    		"                        where\n" + 
    		"                            sec_role_action.sec_action_id= ?\n" + 
    		"                            and (\n" + 
    		"                                sec_role_action.sec_resource_role_id=sec_resource_for_team.sec_resource_role_id \n" + 
    		"                                or (\n" + 
    		"                                    sec_role_action.sec_resource_role_id is null \n" + 
    		"                                    and sec_resource_for_team.sec_resource_role_id is null\n" + 
    		"                                )\n" + 
    		"                            )\n" + 
    		"                    ) \n" + 
    		"                    and sec_user_role_on_team.sec_user_id= ?\n" + 
    		"                ) \n" + 
    		"                or sec_resource_for_team.sec_team_space_id in (\n" + 
    		"                    select\n" + 
    		"                        sec_group_role_on_team.sec_team_space_id as selected_role_id \n" + 
    		"                    from\n" + 
    		"                        sec_group_role_on_team \n" + 
    		"                    inner join\n" + 
    		"                        sec_group \n" + 
    		"                            on sec_group_role_on_team.sec_group_id=sec_group.id \n" + 
    		"                    inner join\n" + 
    		"                        sec_user_to_group \n" + 
    		"                            on sec_group.id=sec_user_to_group.sec_group_id \n" + 
    		"                    inner join\n" + 
    		"                        sec_user \n" + 
    		"                            on sec_user_to_group.sec_user_id=sec_user.id \n" + 
    		"                    where\n" + 
    		"                        sec_group_role_on_team.sec_role_id in (\n" + 
    		"                            select\n" + 
    		"                                sec_role_action.sec_role_id as selected_role_id \n" + 
    		"                            from\n" + 
    		"                                sec_role_action \n" + 
    		"                            where\n" + 
    		"                                sec_role_action.sec_action_id= ?\n" + 
    		"                                and (\n" + 
    		"                                    sec_role_action.sec_resource_role_id=sec_resource_for_team.sec_resource_role_id \n" + 
    		"                                    or (\n" + 
    		"                                        sec_role_action.sec_resource_role_id is null \n" + 
    		"                                        and sec_resource_for_team.sec_resource_role_id is null\n" + 
    		"                                    )\n" + 
    		"                                )\n" + 
    		"                        ) \n" + 
    		"                        and sec_user.id = ?\n" + 
    		"                    )\n" + 
    		"            )";
    /**
     * Upper bound on the JDBC fetch size and initial list capacity for paged queries, and the page
     * size used when a caller passes zero or less.
     */
    protected static final int MAX_FETCH_SIZE = 1000;
    
    /**
     * Orders handles by name ignoring case, then by id, then by target class name ignoring case.
     * restoreNamedHandles uses it in a TreeSet, so handles that compare as zero collapse into one
     * entry.
     */
    private static class NamedHandleComparator implements Comparator<NamedHandle>, Serializable {
        private static final long serialVersionUID = 1L;
        public NamedHandleComparator() {
        }
        @Override
        public int compare(NamedHandle o1, NamedHandle o2) {
            int result = StringUtil.compareIgnoreCase(o1.getName(), o2.getName());
            if (result == 0) {
                result = ObjectUtil.compare(o1.getId(), o2.getId());
            }
            if (result == 0) {
                String className1 = o1.getTargetClass().getName();
                String className2 = o2.getTargetClass().getName();
                result = StringUtil.compareIgnoreCase(className1, className2);
            }
            // When everything still ties and the first id is null, identity hashes separate
            // distinct objects, so two unsaved handles with the same name and class are both kept
            // in a sorted set.
            if (result == 0 && o1.getId() == null) {
                result = System.identityHashCode(o1) - System.identityHashCode(o2);
            }
            return result;
        }
    }

    /**
     * Rejects a null handle with NullPointerException and a handle whose target class is not
     * targetClass or a subtype of it with IllegalArgumentException; a subtype handle passes.
     */
    protected static void assertHandleTargetClass(Handle handle, Class<?> targetClass)
    throws NullPointerException, IllegalArgumentException {
        if (handle == null) {
            throw new NullPointerException("Handle can not be null");
        }
        if (!targetClass.isAssignableFrom(handle.getTargetClass())) {
            throw new IllegalArgumentException("Handle for class "
                + handle.getTargetClass().getName()
                + " is not compatable with class "
                + targetClass.getName());
        }
    }
    
    /**
     * The SQL statements for this DAO
     */
    private SqlStatements statements = null;
    
    /**
     * Source of a new connection on every getConnection call.
     */
    private DataSource dataSource = null;
    
    /**
     * Constructor.
     */
    protected DaoSql() {
    }
    
    public void setSqlStatements(SqlStatements statements) {
        this.statements = statements;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @see Dao#insert
     */
    @Override
    public void insert(P target) throws PersistenceException {
        // Id and version are read before the try so the debug message in the catch block can
        // report them.
        long id = target.getId();
        long ver = target.getVer();
        
        PreparedStatement stmt = null;
        try {
            // The INSERT statement is expected to take id, version, class name and XML data, in
            // that order, at placeholders 1 to 4.
            String sql = getStatement(INSERT);
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            stmt.setLong(2, ver);
            stmt.setString(3, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, 4, target);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            // Every failure, including XML marshalling errors, is logged at debug level and
            // rethrown wrapped in PersistenceException.
            log.debug("Error inserting object - " + target.getClass().getSimpleName()
                    + ", ID [" + id + "], Version [" + ver + "]");
            throw new PersistenceException("Error storing object in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see Dao#update
     */
    @Override
    public void update(P target) throws PersistenceException {
        // Optimistic locking: the row is written with version oldVer + 1 only if its stored
        // version still equals oldVer; for example, an object read at version 3 is written as
        // version 4.
        long id = target.getId();
        long oldVer = target.getVer();
        log.trace("id: " + id + ", oldVer: " + oldVer);
        long newVer = oldVer + 1;
        log.trace("id: " + id + ", oldVer: " + oldVer + ", newVer: " + newVer);
        
        PreparedStatement stmt = null;
        int updateCount = 0;
        try {
            stmt = getConnection().prepareStatement(getStatement(UPDATE));
            // UPDATE placeholders are new version, class name, XML, then id and old version; the
            // last two are the row match.
            stmt.setLong(1, newVer);
            stmt.setString(2, target.getClass().getName());
            DaoSqlHelper.setXml(stmt, 3, target);
            stmt.setLong(4, id);
            stmt.setLong(5, oldVer);
            
            updateCount = stmt.executeUpdate();
            
            // Zero rows updated means no row matched this id together with the old version, so the
            // write is rejected as a concurrent change and the object's version is left as it was.
            if (updateCount == 0) {
                throw new ConcurrentModificationException();
            }
            
            // The in-memory version is raised only after the update succeeded, so a failed update
            // leaves the object ready to retry from its old version.
            target.setVer(newVer);
        }
        catch (SQLException e) {
            throw new PersistenceException("Error updating "
                        + target.getClass().getSimpleName() + " in database", e);
        }
        catch (MarshallingException e) {
            throw new PersistenceException("Error updating "
                    + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }
    }

    /**
     * @see Dao#restore(java.lang.Long)
     */
    @Override
    public P restore(Long id) throws PersistenceException {
        P result = null;
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // A null id skips the database and returns null.
        if (id != null) {
            try {
                String statement = getStatement(RESTORE);
                // The RESTORE statement must contain exactly one '?', the id; any other count
                // fails before a statement is prepared.
                int paramCount = StringUtils.countMatches(statement, "?");
                if (paramCount != 1) {
                    throw new IllegalArgumentException("Number of values must be equal to number"
                        + " of parameters (or one or two less)."
                        + " Parameters: " + paramCount
                        + ", Values: "+ 1);
                }
                stmt = getConnection().prepareStatement(statement);
                stmt.setLong(1, id.longValue());
                
                rs = stmt.executeQuery();
                
                // Reads only the first row, so if several rows match the id, the rest are ignored.
                result = restore(rs);
            }
            catch (Exception e) {
                throw new PersistenceException("Error restoring object from database", e);
            }
            finally {
                close(rs, stmt);
            }
        }
        
        return result;
    }

    /**
     * Restore the object from the result set
     * The result set must be in the order specified in the restoreAll
     * sql script.  The base implementation assumes:  id-long, ver-int, class-String, data-String(xml)
     * 
     * @param rs ResultSet
     * @return A new object based on the result set
     * @throws PersistenceException if any internal error occurs
     */
    @SuppressWarnings("unchecked")
    public P restore(ResultSet rs) throws PersistenceException {
        P result = null;
        
        try {
            // Each call advances the result set by one row; when no row is left it returns null,
            // which is the end signal for the loops in restoreAll, restoreRangeForSQLQuery and
            // restoreQueryResultForQuery.
            if (rs.next()) {
                // Columns are read by position: 1 id, 2 version, 3 class name, 4 character stream
                // of XML. The marshaller is picked by the stored class name, not by P.
                int col = 0;
                col++;
                long id = rs.getLong(col);
                
                col++;
                int ver = rs.getInt(col);
                
                col++;
                String className = rs.getString(col);
                col++;
                Reader reader = rs.getCharacterStream(col);
                try {
                    result = (P) getMarshaller(className).loadFrom(reader);
                }
                finally {
                    // The reader is closed even when unmarshalling fails.
                    reader.close();
                }
                
                // Id and version come from their own columns and are set after loading, so they
                // override whatever the XML data held.
                result.setId(id);
                result.setVer(ver);
            }
            
            return result;
        }
        catch (Exception e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
    }

    /**
     * @see Dao#delete
     */
    @Override
    public void delete(P target) throws PersistenceException {
        long id = target.getId();
        
        PreparedStatement stmt = null;
        int deleteCount = 0;
        try {
            String sql = getStatement(DELETE);
            // The DELETE statement must contain exactly one '?', the id.
            int paramCount = StringUtils.countMatches(sql, "?");
            if (paramCount != 1) {
                throw new IllegalArgumentException("Number of values must be equal to number"
                    + " of parameters (or one or two less)."
                    + " Parameters: " + paramCount
                    + ", Values: "+ 1);
            }
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            deleteCount = stmt.executeUpdate();
            // Zero deleted rows is treated as an error, so deleting an object that is already gone
            // fails instead of passing silently.
            if (deleteCount == 0) {
                throw new PersistenceException("Could not delete record!");
            }
            
        }
        catch (SQLException e) {
            throw new PersistenceException("Error deleting "
                        + target.getClass().getSimpleName() + " in database", e);
        }
        finally {
            close(stmt);
        }
    }
    
    /**
     * @see Dao#restoreAll()
     */
    @Override
    public Persistent[] restoreAll() throws PersistenceException {
        List<Persistent> resultList = new ArrayList<Persistent>();
        
        try {
            String statement = getStatement(RESTORE_ALL);
            PreparedStatement stmt = getConnection().prepareStatement(statement);
            try {
                // RESTORE_ALL must have no placeholders. The check runs after preparing, and the
                // finally block still closes the statement when it fails.
                int paramCount = StringUtils.countMatches(statement, "?");
                if (paramCount != 0) {
                    throw new IllegalArgumentException("Number of values must be equal to number"
                        + " of parameters (or one or two less)."
                        + " Parameters: " + paramCount
                        + ", Values: 0");
                }
                
                ResultSet rs = stmt.executeQuery();
                try {
                    Persistent target = null;
                    // Repeats restore(rs) until it returns null, collecting one object per row.
                    while((target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            throw new PersistenceException("Error restoring object from database", e);
        }
        
        return resultList.toArray(new Persistent[0]);
    }
    
    /**
     * Retrieve the results of the query as an array of objects.
     * @param pStatementName Name of the SQL statement
     * @param pArrayType Array type to return
     * @param pParameterValues Parameters that correspond to the query
     * @return Results of the query as an array
     * @throws PersistenceException 
     */
    protected <A extends P> A[] restoreAllForQuery(String pStatementName,
            Class<A[]> pArrayType, Object... pParameterValues) throws PersistenceException {
        
        // Delegates with no limit on the number of results.
        return restoreFirstResultsForQuery(pStatementName, pArrayType, null, pParameterValues);
    }
    
    protected <A extends P> A[] restoreAllForSQLQuery(String pSqlStatement,
            Class<A[]> pArrayType, Object... pParameterValues) throws PersistenceException {
        
        // Same as restoreAllForQuery, but takes SQL text rather than a statement name.
        return restoreFirstResultsForSQLQuery(pSqlStatement, pArrayType, null, pParameterValues);
    }
    
    protected <A extends P> A[] restoreFirstResultsForQuery(String pStatementName,
            Class<A[]> pArrayType, Integer pMaxResults, Object... pParameterValues)
            throws PersistenceException {
        
        // Starts at row 1, so no rows are skipped, and returns at most pMaxResults objects; a null
        // or negative limit means no limit.
        return restoreRangeForQuery(pStatementName, pArrayType, 1, pMaxResults, pParameterValues);
    }
    protected <A extends P> A[] restoreFirstResultsForSQLQuery(String pSqlStatement,
            Class<A[]> pArrayType, Integer pMaxResults, Object... pParameterValues)
            throws PersistenceException {
        
        return restoreRangeForSQLQuery(pSqlStatement, pArrayType, 1, pMaxResults, pParameterValues);
    }
    
    /**
     * Looks up the named statement and runs it through restoreRangeForSQLQuery.
     */
    protected <A extends P> A[] restoreRangeForQuery(String pStatementName,
            Class<A[]> pArrayType, Integer pStart, Integer pAmount, Object... pParameterValues)
            throws PersistenceException {
        
        String sqlQuery = getStatement(pStatementName);
        
        return restoreRangeForSQLQuery(sqlQuery, pArrayType, pStart, pAmount, pParameterValues);
    }
    
    protected <A extends P> A[] restoreRangeForSQLQuery(String pSqlQuery,
            Class<A[]> pArrayType, Integer pStart, Integer pAmount, Object... pParameterValues)
            throws PersistenceException {
        
        // Returns up to pAmount objects starting at the 1-based row pStart. A null pStart behaves
        // like 1, and a null or negative pAmount means no limit.
        List<Persistent> resultList = new ArrayList<Persistent>();
        
        // Collections in the values count once per element, because setParameters spreads each one
        // over that many placeholders; a mismatch fails before a connection is taken.
        int numParams = countParams(pSqlQuery);
        List<Object> paramValueList = new ArrayList<Object>( Arrays.asList(pParameterValues));
        int numValues = countValues(paramValueList);
        
        if (numParams != numValues) {
            throw new IllegalArgumentException("Number of values must be equal to number"
                + " of parameters."
                + " params: " + numParams
                + ", values: " + numValues
                + ", statement: " + pSqlQuery);
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(pSqlQuery);
            
            try {
                setParameters(stmt, paramValueList);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    P target = null;
                    
                    if (pStart != null) {
                        // Advances pStart - 1 rows before reading. For pStart 11, rows 1 to 10 are
                        // skipped and the first object comes from row 11. Skipping stops early if
                        // rows run out, which gives an empty result.
                        for (int i=1; i<pStart && rs.next(); i++) {
                        }
                    }
                    
                    // The limit is checked before restore, so once the list holds pAmount objects
                    // no extra row is consumed.
                    while(isWithinMaxResults(resultList, pAmount) && (target = restore(rs)) != null) {
                        resultList.add(target);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring "
                    + pArrayType.getComponentType().getSimpleName()
                    + " objects : " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        // The collected objects are converted to the caller's array type pArrayType.
        return cloneArrayAs(resultList.toArray(), pArrayType);
    }
    
    private boolean isWithinMaxResults(List<Persistent> pResults, Integer pMaxResults) {
        // True for a null or negative limit. Otherwise true only while fewer than the limit have
        // been collected; with a limit of 5 and 5 collected it returns false.
        return pMaxResults == null || pMaxResults.intValue() < 0 || pResults.size() < pMaxResults.intValue();
    }
    
    protected P restoreSingleForQuery(String pStatementName,
            Object... pParameterValues) throws PersistenceException {
        
        String sqlQuery = getStatement(pStatementName);
        
        return restoreSingleForSQLQuery(sqlQuery, pParameterValues);
    }
    
    protected P restoreSingleForSQLQuery(String pSqlQuery,
            Object... pParameterValues) throws PersistenceException {
        
        // Only the first row is turned into an object; null means the query returned no rows.
        P result = null;
        
        int numParams = countParams(pSqlQuery);
        List<Object> paramValueList = new ArrayList<Object>( Arrays.asList(pParameterValues));
        int numValues = countValues(paramValueList);
        
        if (numParams != numValues) {
            throw new IllegalArgumentException("Number of values must be equal to number"
                + " of parameters."
                + " params: " + numParams
                + ", values: " + numValues
                + ", statement: " + pSqlQuery);
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(pSqlQuery);
            try {
                setParameters(stmt, paramValueList);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    result = restore(rs);
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: "
                    + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return result;
    }
    
    /**
     * Counts every '?' character in the text, wherever it appears.
     */
    private int countParams(String pSqlStatement) {
        int numParams = 0;
        
        for (char ch : pSqlStatement.toCharArray()) {
            if (ch == '?') {
                numParams++;
            }
        }
        
        return numParams;
    }
    
    /**
     * A Collection counts as its size and any other value, null included, counts as one. For
     * example, ("a", [1, 2, 3]) counts as 4.
     */
    private int countValues(List<Object> pParams) {
        int numValues = 0;
        
        for (Object value : pParams) {
            if (value instanceof Collection<?>) {
                Collection<?> valueCollection = (Collection<?>) value;
                numValues += valueCollection.size();
            } else {
                numValues++;
            }
        }
        
        return numValues;
    }
    
    protected void setParameters(PreparedStatement pStatement, Object... pParams) throws SQLException {
        setParameters(pStatement, Arrays.asList(pParams));
    }
    
    /**
     * Binds values to 1-based placeholders in list order, choosing the JDBC setter from the
     * runtime type. Handle is tested before Persistent, both bind their id as a long, and the
     * first matching branch wins.
     */
    protected void setParameters(PreparedStatement pStatement, List<Object> pParams)
    throws SQLException {
    	int col = 0;
    	for (Object paramValue : pParams) {
            col++;
            
            if (paramValue instanceof Handle) {
            	pStatement.setLong(col, ((Handle)paramValue).getId());
            }
            else if (paramValue instanceof Persistent) {
                pStatement.setLong(col, ((Persistent)paramValue).getId());
            }
            else if (paramValue instanceof Number) {
            	// Only Long, Double, Float, Integer and Short are accepted; any other Number, such
            	// as BigDecimal or Byte, is rejected.
            	Number num = (Number)paramValue;
            	
                if (paramValue instanceof Long) {
            	    pStatement.setLong(col, num.longValue());
                }
                else if (paramValue instanceof Double) {
                    pStatement.setDouble(col, num.doubleValue());
                }
                else if (paramValue instanceof Float) {
                    pStatement.setFloat(col, num.floatValue());
                }
                else if (paramValue instanceof Integer) {
                    pStatement.setInt(col, num.intValue());
                }
                else if (paramValue instanceof Short) {
                    pStatement.setShort(col, num.shortValue());
                }
                else {
                    throw new IllegalArgumentException("Unknown object of type "
                            + paramValue.getClass());
                }
            }
            else if (paramValue instanceof String) {
                pStatement.setString(col, (String) paramValue);
            }
            else if (paramValue instanceof UUID) {
                // UUIDs, classes and enums are bound as strings: the UUID's text form, the fully
                // qualified class name and the enum constant's name.
                pStatement.setString(col, ((UUID) paramValue).toString());
            }
            else if (paramValue instanceof Timestamp) {
                pStatement.setTimestamp(col, (Timestamp) paramValue);
            }
            else if (Class.class.isInstance(paramValue)) {
            	pStatement.setString(col, ((Class<?>)paramValue).getName());
            }
            else if (Enum.class.isInstance(paramValue)) {
                pStatement.setString(col, ((Enum<?>) paramValue).name());
            }
            else if (paramValue instanceof Collection<?>) {
                @SuppressWarnings("unchecked")
                Collection<Object> collection = (Collection<Object>) paramValue;
                
                // A collection uses several placeholders. The helper returns the column after its
                // last one, so the next value binds right after the collection.
                col = DaoSqlHelper.setObjectCollection(pStatement, col, collection) - 1;
            }
            else if (paramValue == null) {
                // Null values are rejected outright; no SQL NULL is ever bound here.
                throw new IllegalArgumentException("Can not use null parameter ");
            }
        	else {
        		throw new IllegalArgumentException(
        		        "Unknown object of type " + paramValue.getClass());
        	}
        }
    }
    
    protected String restoreSingleValueForQuery(String pStatementName,
        Object... pParameterValues) throws PersistenceException {
            
        // Checks placeholders against values the same way the object queries do.
        String sqlQuery = getStatement(pStatementName);
        
        int numParams = countParams(sqlQuery);
        List<Object> paramValueList = new ArrayList<Object>( Arrays.asList(pParameterValues));
        int numValues = countValues(paramValueList);
        
        if (numParams != numValues) {
            throw new IllegalArgumentException("Number of values must be equal to number"
                + " of parameters."
                + " params: " + numParams
                + ", values: " + numValues
                + ", statement: " + sqlQuery);
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(sqlQuery);
            try {
                setParameters(stmt, paramValueList);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    // Returns column 1 of the first row as a string, or null when there are no
                    // rows; other rows and columns are ignored.
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object: "
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return null;
    }

    protected NamedHandle restoreNamedHandle(Class<? extends Named> baseClass, Long id) throws PersistenceException {
        // A null id is rejected up front, unlike restore(Long), which returns null for it.
        if (id == null) {
            throw new IllegalArgumentException("The parameter id must be non-null.");
        }
        
        try {
            PreparedStatement stmt = getConnection().prepareStatement(getStatement(RESTORE_NAMED_HANDLE));
            try {
                setParameters(stmt, id);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    // Returns null when no row matches the id.
                    NamedHandle result = restoreNamedHandle(baseClass, rs);
                    return result;
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (ClassNotFoundException e) {
            PersistenceException ex = new PersistenceException("Error restoring object from database: " +
                e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring object from database: " +
                e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
    }
    
    protected NamedHandle[] restoreNamedHandles(String statmentName, Class<? extends Named> baseClass, Object... params)
            throws PersistenceException, ClassNotFoundException { 
        // The sorted set orders the handles by name and drops those that compare equal under
        // NamedHandleComparator, so the array can be shorter than the row count.
        SortedSet<NamedHandle> resultList = new TreeSet<NamedHandle>(new NamedHandleComparator());
        
        try {
            // Values are bound without checking them against the placeholder count, unlike the
            // object queries.
            String sqlStatment = getStatement(statmentName);
            PreparedStatement stmt = getConnection().prepareStatement(sqlStatment);
            try {
                setParameters(stmt, params);
                
                ResultSet rs = stmt.executeQuery();
                try {
                    NamedHandle result = null;
                    // Reads one handle per row until restoreNamedHandle reports no more rows.
                    while((result = restoreNamedHandle(baseClass, rs)) != null) {
                        resultList.add(result);
                    }
                }
                finally {
                    rs.close();
                }
            }
            finally {
                stmt.close();
            }
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring Projects from database: "
                + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        
        return resultList.toArray(new NamedHandle[0]);
    }
    
    /**
     * Reads one row into a handle and returns null when no row is left. The optional CLASS column
     * names a subtype of baseClass; without it, baseClass is used.
     */
    @SuppressWarnings("unchecked")
    protected NamedHandle restoreNamedHandle(Class<? extends Named> baseClass, ResultSet rs)
    throws SQLException, ClassNotFoundException, PersistenceException {
        NamedHandle result = null;
        
        if (rs.next()) {
            Class<? extends Named> targetClass = baseClass;
            try {
                // findColumn throws SQLException when the column is absent, which the catch below
                // turns into the baseClass default.
                if (rs.findColumn("CLASS") > 0) {
                    String className = rs.getString("CLASS");
                    targetClass = (Class<? extends Named>) Class.forName(className);
                    // A stored class that is not baseClass or a subtype fails with
                    // PersistenceException. This is not an SQLException, so it escapes the catch
                    // below and reaches the caller.
                    if (!baseClass.isAssignableFrom(targetClass)) {
                        throw new PersistenceException("Class " + targetClass.getName()
                            + " is not compatible with expected class " + baseClass.getName());
                    }
                }
            }
            catch (SQLException e) {
                // classname is not a column in this result set
            }
            // The ID column is read through DaoSqlHelper.readLong; the NAME column is read as a
            // string.
            Long id = DaoSqlHelper.readLong(rs, "ID");
            String name = rs.getString("NAME");
            result = new NamedHandle(targetClass, id, name);
        }
        
        return result;
    }
    
	/**
     * Gets the named SQL statement for this DAO.
     * @return the SQL statement with the given name
     */
	protected String getStatement(String name) {
		// An unknown name fails at once with an unchecked exception, so a missing statement shows
		// up on first use rather than as a later SQL error.
		String statement = statements.getStatement(name);
        if (statement == null) {
            throw new RuntimeException(
                    "Unable to find SQL statement " + name + ". Please contact support.");
        }

        return statement;
	}
	
	/**
	 * Looks up the named statement and then expands its $RESOURCE_IDS$ marker into
	 * numberOfResourceIds placeholders.
	 */
	protected String getStatementWithSecurityParameters(String name, int numberOfResourceIds) {
        String statement = statements.getStatement(name);
        if (statement == null) {
            throw new RuntimeException(
                    "Unable to find SQL statement " + name + ". Please contact support.");
        }

        return getSqlWithSecurityParameters(statement, numberOfResourceIds);
    }
	
	protected String getSqlWithSecurityParameters(String sql, int numberOfResourceIds) {
        if (sql == null) {
            throw new RuntimeException("SQL is empty");
        }
        
        // With a positive count, DaoSqlHelper expands the marker into that many placeholders, and
        // the caller must supply that many ids. With zero or less, it becomes an empty string
        // literal, so no placeholder is added and the SQL stays complete.
        if (numberOfResourceIds > 0) {
            sql = DaoSqlHelper.replaceWithParameters(sql, "$RESOURCE_IDS$", numberOfResourceIds);
        } else {
            sql = sql.replace("$RESOURCE_IDS$", "''");
        }
        
        return sql;
    }
    
    protected String getSqlWithSecurityParameters(String sql) {
        if (sql == null) {
            throw new RuntimeException("SQL is empty");
        }
        // Replaces every occurrence with RESOURCE_ID_SQL, and each occurrence adds five
        // placeholders. A statement using the marker twice needs the five security values twice,
        // in order.
        sql = sql.replace("$RESOURCE_IDS$", RESOURCE_ID_SQL);
        
        return sql;
    }
    
    protected String getStatementWithSecurityParameters(String name) {
        String statement = statements.getStatement(name);
        if (statement == null) {
            throw new RuntimeException(
                    "Unable to find SQL statement " + name + ". Please contact support.");
        }
        
        // Same expansion as getSqlWithSecurityParameters(String), applied to the statement looked
        // up by name.
        statement = statement.replace("$RESOURCE_IDS$", RESOURCE_ID_SQL);
        
        return statement;
    }
    
    /**
     * Get a connection for database operations.
     * @return Connection
     */
    protected Connection getConnection() throws SQLException {
        // Every call asks the data source for a connection; no connection is kept or shared by
        // this class.
        return dataSource.getConnection();
    }

    protected <T> XMLMarshaller<T> getMarshaller(T target)
            throws MarshallingException {
        // All three overloads delegate to the shared XMLMarshallerFactory instance, keyed by an
        // object, a class or a class name.
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(target);
    }

    protected <T> XMLMarshaller<T> getMarshaller(Class<? extends T> target)
            throws MarshallingException {
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(target);
    }
    
    protected <T> XMLMarshaller<T> getMarshaller(String className)
            throws MarshallingException {
        return XMLMarshallerFactory.getInstance().getXMLMarshaller(className);
    }

    /**
     * Each resource is closed independently, and a failure is logged as a warning instead of
     * thrown, so a failed result set close does not stop the statement close. Null arguments are
     * skipped.
     */
    protected void close(ResultSet rs, PreparedStatement stmt) {
        if (rs != null) {
            try {
                rs.close();
            }
            catch (Exception e) {
                log.warn("Unable to close result set: " + e.getMessage(), e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (Exception e) {
                log.warn("Unable to close statement: " + e.getMessage(), e);
            }
        }
    }

    protected void close(PreparedStatement stmt) {
        close(null, stmt);
    }

    protected void close(ResultSet rs) {
        close(rs, null);
    }
    
    protected String getSqlLikePatternForUserPattern(String s) {
        // Turns a user pattern with * and ? wildcards into a LIKE pattern escaped with '!'. '!' is
        // doubled first so the escapes added next are not escaped again; then literal _ and % are
        // escaped, and finally ? becomes _ and * becomes %. For example, a_b* becomes a!_b%. The
        // escapes take effect only where the LIKE clause names '!' as its escape character.
        return s == null ? null : s.replace("!", "!!").replace("_", "!_")
                .replace("%", "!%").replace("?", "_").replace("*", "%");
    }
    
    /**
     * Lowercases after escaping, which leaves the escape and wildcard characters unchanged; null
     * stays null.
     */
    protected String getLowerCaseSqlLikePatternForUserPattern(String s) {
        s = getSqlLikePatternForUserPattern(s);
        return s == null ? null : s.toLowerCase();
    }
    
    /**
     * Joins ids with ", ", so ids 3, 7 and 9 give "3, 7, 9"; an empty list gives an empty string.
     */
    protected String generateIdListStr(List<? extends Persistent> persistents) {
        String result = null;
        
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < persistents.size(); i++) {
            Persistent persistent = persistents.get(i);
            builder.append(persistent.getId());
            
            if (i != persistents.size() - 1) {
                builder.append(", ");
            }
        }
        
        result = builder.toString();
        return result;
    }
    
    /**
     * Retrieve one page of results for a query.
     * @return A query result based on the query
     * @throws PersistenceException if there is an issue running the query.
     */
    protected QueryResult<P> restoreQueryResultForQuery(String sql, int pageSize, int pageNum, Object... params) throws PersistenceException {
        // Wraps the varargs as a list for the paged query below.
        return restoreQueryResultForQuery(sql, pageSize, pageNum, Arrays.asList(params));
    }
    
    /**
     * Retrieve one page of results for a query.
     * @return A query result based on the query
     * @throws PersistenceException if there is an issue running the query.
     */
    protected QueryResult<P> restoreQueryResultForQuery(String sql, int pageSize, int pageNum, List<Object> params) throws PersistenceException {
        // pageNum is 1-based. The start offset uses pageSize as passed, before the default below,
        // so pageSize 20 and pageNum 3 give 40, while pageSize 0 gives 0 for any page.
        long startRecord = pageSize * (pageNum - 1);
        QueryResult<P> result = new QueryResult<P>(startRecord);
        
        // A zero or negative page size means one page of MAX_FETCH_SIZE rows.
        if (pageSize <= 0) {
            pageSize = MAX_FETCH_SIZE;
        }
        
        List<P> resultList = new ArrayList<P>(Math.min(pageSize, MAX_FETCH_SIZE));
        
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
        try {
            // A scroll-insensitive result set is required because the cursor is moved with
            // absolute and last.
            stmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            setParameters(stmt, params);
            stmt.setFetchSize(Math.min(pageSize, MAX_FETCH_SIZE));
            rs = stmt.executeQuery();
            
            int firstRow = (int) startRecord;
            if (firstRow > 0) {
                int row = firstRow;
                if (row < 1) {
                    rs.beforeFirst();
                } else {
                    // Moves the cursor onto row startRecord, so the next restore call, which calls
                    // next, reads row startRecord + 1. With an offset of 40, the page begins at
                    // row 41.
                    rs.absolute(row);
                }
            }
            
            while (resultList.size() < pageSize) {
                P persistent = restore(rs);
                if (persistent == null) {
                    break;
                }
                
                resultList.add(persistent);
            }
            
            // Moves to the last row so getRow gives the total row count of the whole query, not
            // only the page. For an empty result, last returns false and the total is 0.
            rs.last();
            
            result.setTotalRecords(rs.getRow());
            result.setResults(resultList);
            
            return result;
        }
        catch (SQLException e) {
            PersistenceException ex = new PersistenceException("Error restoring objects : " + e.getMessage(), e);
            log.error(ex.getMessage(), e);
            throw ex;
        }
        finally {
            close(rs, stmt);
        }
    }
    
    /**
     * Builds the five values for RESOURCE_ID_SQL in its placeholder order, using the project
     * resource type, the project view action and the current user's security id. Action and user
     * ids appear twice, once for the direct user-role branch and once for the group-role branch.
     */
    protected List<String> getParametersForViewableProjectSecurityCheck(){
        String resourceTypeId = UBuildResourceType.TYPE_PROJECT.getId();
        String userId = user.getSecurityUser().getId();
        String actionId = UBuildAction.PROJECT_VIEW.getSecurityAction().getId();
        
        List<String> parameters = new ArrayList<String>();
        
        parameters.add(resourceTypeId);
        parameters.add(actionId);
        parameters.add(userId);
        parameters.add(actionId);
        parameters.add(userId);
        
        return parameters;
    }
}
