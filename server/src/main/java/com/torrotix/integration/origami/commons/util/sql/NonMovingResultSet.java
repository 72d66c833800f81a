/*
 * Wraps a ResultSet, handed to AbstractResultSet, so that a row reader can read the current row
 * but cannot reposition the cursor. Each positioning method overridden here throws
 * UnsupportedOperationException, and other calls go to AbstractResultSet. AbstractSqlPaginator
 * advances the underlying cursor itself and passes this wrapper to its ResultSetReader once per
 * row.
 */
package com.torrotix.integration.origami.commons.util.sql;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A ResultSet wrapper whose cursor position cannot be moved by the caller.
 * 
 * Falls back to implementation in {@link AbstractResultSet}.
 * 
 */
@BridgeMethodsAdded
public class NonMovingResultSet extends AbstractResultSet
{
    public NonMovingResultSet(final ResultSet rs) {
        super(rs);
    }

    @Override
    public boolean next() throws SQLException {
        // The exception is unchecked, so it passes through the paginator's SQLException handler
        // unwrapped while that method's finally block still closes the cursor.
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }

    @Override
    public boolean first() throws SQLException {
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }

    @Override
    public boolean last() throws SQLException {
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        // Jumping to a row number is blocked like every other positioning override, so the reader
        // can only use the row it was given.
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }

    @Override
    public void afterLast() throws SQLException {
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new UnsupportedOperationException("ResultSet position is not movable");
    }
}
