/*
 * Checks that a database dimension over a table whose PARENT column references its own primary key
 * can be queried with no columns chosen. The query should return every row and all three columns
 * in table order.
 */
package com.torrotix.ureport.server.database;

import static org.junit.Assert.assertEquals;

import com.torrotix.ureport.QueryResultList;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Test;

/**
 * Runs reporting queries on an in-memory Derby database.
 */
public class DatabaseQueryTest {

    @Test
    public void aQueryWithNoChosenColumnsReadsATableThatRefersToItself() throws Exception {
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        dataSource.setDatabaseName("memory:selfreference");
        // The "memory:" prefix keeps the Derby database in memory, and "create" makes the first
        // connection create it. It lives on after this connection closes, so the factory below
        // reaches the same tables.
        dataSource.setCreateDatabase("create");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE FOLDER_DIM (ID VARCHAR(36) PRIMARY KEY, NAME VARCHAR(64),"
                    + " PARENT VARCHAR(36) REFERENCES FOLDER_DIM)");
            statement.execute("INSERT INTO FOLDER_DIM VALUES ('1', 'root', NULL)");
            // The child row refers to ID '1', so the root row must be inserted first or the
            // foreign key rejects it.
            statement.execute("INSERT INTO FOLDER_DIM VALUES ('2', 'child', '1')");
        }
        DatabaseDimensionFactory dimensionFactory = new DatabaseDimensionFactory(dataSource, DatabaseType.derby);

        QueryResultList rows = dimensionFactory.getDimension("FOLDER_DIM").createQuery().run();

        assertEquals(2, rows.size());
        assertEquals("[ID, NAME, PARENT]", rows.getColumns().toString());
    }
}
