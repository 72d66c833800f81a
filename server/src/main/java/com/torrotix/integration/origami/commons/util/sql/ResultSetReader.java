package com.torrotix.integration.origami.commons.util.sql;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Restores an object from the current row of a result set.
 * 
 * @param <R> the type of object to be restored from the result set
 * 
 */
@BridgeMethodsAdded
public interface ResultSetReader<R> extends Serializable
{
    /**
     * Called once per row with a NonMovingResultSet by AbstractSqlPaginator. Moving the cursor
     * throws.
     */
    public R restore(ResultSet rs) throws SQLException;
}
