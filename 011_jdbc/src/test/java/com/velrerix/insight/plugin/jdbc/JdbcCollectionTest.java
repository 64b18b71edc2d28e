/*
 * Checks that JDBC calls made through H2 under one open root frame become flat JDBC operations. A
 * listener registered on the dispatcher captures the trace produced when the root frame is exited.
 * Each of the seven statements must give exactly one child frame with no nested frames, including
 * statements H2 runs inside another statement. Update parameters are cut to MAX_PARAM_LENGTH, and
 * a parameter set by name also appears in the mapped parameters.
 */
package com.velrerix.insight.plugin.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.InterceptListener;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.Trace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Runs with the weaving agent (surefire argLine): the aspects of META-INF/aop.xml are woven into H2.
 */
public class JdbcCollectionTest {
    /**
     * Expected in the update's parameters only as its first MAX_PARAM_LENGTH characters.
     */
    private static final String LONG = "0123456789012345678901234567890123456789-cut";

    @Test
    public void statementsBecomeOutermostJdbcOperationsOfTheTraceWithTheirParameters() throws SQLException {
        InterceptConfiguration config = InterceptConfiguration.getInstance();
        FrameBuilder builder = config.getFrameBuilder();
        List<Trace> traces = new ArrayList<Trace>();
        InterceptListener listener = traces::add;
        config.getDispatcher().register(listener);
        String name;
        // Statements run while this frame is open become its children. Exiting it at the end
        // dispatches the trace to the listener.
        builder.enter(new Operation().label("request"));
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:jdbc")) {
            Statement s = c.createStatement();
            s.execute("create table t (id int, v varchar(80))");
            s.executeUpdate("insert into t values (1, 'a')");
            // Like the create table above, this DDL shows up as "JDBC CALL" in the expected
            // labels.
            s.execute("create alias count_t for \"" + getClass().getName() + ".countRows\"");
            // count_t runs its own query while this select executes, yet only one SELECT frame is
            // expected.
            s.executeQuery("select count_t()");
            PreparedStatement ps = c.prepareStatement("update t set v = ? where id = ?");
            ps.setString(1, LONG);
            ps.setInt(2, 1);
            ps.executeUpdate();
            CallableStatement cs = c.prepareCall("call concat(?, ?)");   // runs execute inside execute
            name = cs.getMetaData().getColumnLabel(1);  // H2 names parameters after result columns
            cs.setString(name, "a");
            cs.setString(2, "b");
            cs.executeUpdate();
            // The label takes the verb in upper case, "JDBC DELETE".
            s.executeUpdate("DELETE from t");
        } finally {
            builder.exit();
            config.getDispatcher().unregister(listener);
        }

        List<String> labels = new ArrayList<String>();
        for (Frame f : traces.get(0).getRootFrame().getChildren()) {
            labels.add(f.getOperation().getLabel() + "/" + f.getOperation().getType().getName());
            // No frame may have children, so nested statement execution adds no frames.
            assertTrue(f.getChildren().isEmpty());
        }
        assertEquals(Arrays.asList("JDBC CALL/JDBC", "JDBC INSERT/JDBC", "JDBC CALL/JDBC", "JDBC SELECT/JDBC",
                "JDBC UPDATE/JDBC", "JDBC CALL/JDBC", "JDBC DELETE/JDBC"), labels);
        // Index 4 is the update, the fifth statement.
        JdbcOperation update = (JdbcOperation) traces.get(0).getRootFrame().getChildren().get(4).getOperation();
        assertEquals(Arrays.asList(LONG.substring(0, JdbcOperation.MAX_PARAM_LENGTH), "1"), update.getParameters());
        JdbcOperation call = (JdbcOperation) traces.get(0).getRootFrame().getChildren().get(5).getOperation();
        assertEquals(Arrays.asList("a", "b"), call.getParameters());
        // Only the parameter set by name appears in the map; the one set by index does not.
        assertEquals(Collections.singletonMap(name, "a"), call.getMappedParameters());
    }

    /**
     * Called by H2 through the alias, with the caller's connection, from inside the outer select.
     */
    public static int countRows(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
        rs.next();
        return rs.getInt(1);
    }
}
