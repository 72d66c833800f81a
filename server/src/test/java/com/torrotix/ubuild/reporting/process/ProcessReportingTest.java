/*
 * Checks that average process durations come back only for completed build runs. The test builds
 * the three reporting tables in an in-memory Derby database and points UReportConfiguration at it.
 * It then writes six facts through the PROCESS_EXECUTION fact table and asks ProcessReporting for
 * the averages of processes 1, 2 and 3. The fact table factory is set on the configuration before
 * the facts are written, since the fact table is taken from it.
 */
package com.torrotix.ubuild.reporting.process;

import static org.junit.Assert.assertEquals;

import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;
import com.torrotix.ureport.server.database.DatabaseDimensionFactory;
import com.torrotix.ureport.server.database.DatabaseFactCreator;
import com.torrotix.ureport.server.database.DatabaseFactTableFactory;
import com.torrotix.ureport.server.database.DatabaseType;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.Test;

/**
 * Writes process facts as the reporting event listener does, into reporting tables of an in-memory
 * database wired as the server's configureReporting wires them, and reads the average durations
 * back as the process pages do.
 */
public class ProcessReportingTest {

    /**
     * Builds one fact row: DURATION and RESULT are columns of PROCESS_EXECUTION, and the dotted
     * keys name columns of PROCESS and PROCESS_TEMPLATE, reached through their REFERENCES columns.
     * The type also serves as the template id, so each type stands for one template.
     */
    private static Values run(String processId, String processType, String result, long duration) {
        Values values = new Values();
        values.put("DURATION", String.valueOf(duration));
        values.put("RESULT", result);
        values.put("PROCESS.PROCESS_ID", processId);
        values.put("PROCESS.PROCESS_NAME", "process " + processId);
        values.put("PROCESS.PROCESS_TEMPLATE.TEMPLATE_ID", processType);
        values.put("PROCESS.PROCESS_TEMPLATE.PROCESS_TYPE", processType);
        return values;
    }

    @Test
    public void averagesTheDurationsOfCompletedBuildRunsPerProcess() throws Exception {
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        // The memory: prefix keeps the database in memory, and create makes it on the first
        // connection, so the tables below start empty.
        dataSource.setDatabaseName("memory:reporting");
        dataSource.setCreateDatabase("create");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Tables are created parents first, because each REFERENCES clause needs its target
            // table to exist already.
            statement.execute("CREATE TABLE PROCESS_TEMPLATE (ID VARCHAR(36) PRIMARY KEY, TEMPLATE_ID VARCHAR(36),"
                    + " PROCESS_TYPE VARCHAR(64))");
            statement.execute("CREATE TABLE PROCESS (ID VARCHAR(36) PRIMARY KEY, PROCESS_ID VARCHAR(36),"
                    + " PROCESS_NAME VARCHAR(255), PROCESS_TEMPLATE VARCHAR(36) REFERENCES PROCESS_TEMPLATE)");
            statement.execute("CREATE TABLE PROCESS_EXECUTION (ID VARCHAR(36) PRIMARY KEY, DURATION BIGINT,"
                    + " RESULT VARCHAR(64), PROCESS VARCHAR(36) REFERENCES PROCESS)");
        }
        UReportConfiguration config = UReportConfiguration.getInstance();
        config.setDataSource(dataSource);
        config.setDatabaseType(DatabaseType.derby);
        DimensionFactory dimensionFactory = new DatabaseDimensionFactory(dataSource, DatabaseType.derby);
        config.setDimensionFactory(dimensionFactory);
        config.setFactTableFactory(new DatabaseFactTableFactory(dataSource, dimensionFactory,
                new DatabaseFactCreator(dataSource, dimensionFactory), DatabaseType.derby));

        config.getFactTableFactory().getFactTable("PROCESS_EXECUTION").createFacts(new ValuesList(Arrays.asList(
                run("1", "Build", "Complete", 100), run("1", "Build", "Complete", 300), run("1", "Build", "Failed", 9000),
                run("2", "Build", "Complete", 40), run("3", "Secondary", "Complete", 70), run("4", "Build", "Complete", 5))));

        // Process 1 averages its two Complete runs, (100 + 300) / 2 = 200, and leaves out the
        // Failed 9000. Process 2 has one run of 40. Process 3, of type Secondary, is expected to
        // have no entry, and process 4 is not asked for.
        Map<Long, Long> expected = new HashMap<Long, Long>();
        expected.put(1L, 200L);
        expected.put(2L, 40L);
        assertEquals(expected, new ProcessReporting().getAverageDurationsForProcesses(Arrays.asList(1L, 2L, 3L)));
    }
}
