/*
 * Checks that each new Spring transaction becomes one TRANSACTION operation nested as the
 * transactions ran. The test runs a series of template and manager transactions under a root
 * "request" frame and collects the trace through a listener on the dispatcher. A describe helper
 * turns each operation into its label, propagation, isolation, read-only flag and status.
 * Transactions that join an existing one add no operation. Rollbacks, whether asked for or caused
 * by an exception, show as RolledBack.
 */
package com.velrerix.insight.plugin.springtx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.InterceptListener;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.Trace;
import com.velrerix.insight.plugin.springtx.TransactionOperation.Status;

import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs with the weaving agent (surefire argLine): the aspect of META-INF/aop.xml is woven into spring-tx.
 */
public class TransactionCollectionTest {

    @Test
    public void newTransactionsBecomeOperationsWithTheirDefinitionAndOutcome() {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the connections each
        // transaction opens.
        ds.setURL("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1");
        DataSourceTransactionManager manager = new DataSourceTransactionManager(ds);
        // Both templates share one manager. The outer one is named, serializable and read-only,
        // while the inner always starts a new transaction.
        TransactionTemplate outer = new TransactionTemplate(manager), inner = new TransactionTemplate(manager);
        // The label keeps only the class and method part of this name, in brackets.
        outer.setName("com.acme.OrderService.placeOrder");
        outer.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
        outer.setReadOnly(true);
        inner.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

        InterceptConfiguration config = InterceptConfiguration.getInstance();
        FrameBuilder builder = config.getFrameBuilder();
        List<Trace> traces = new ArrayList<Trace>();
        InterceptListener listener = traces::add;
        config.getDispatcher().register(listener);
        builder.enter(new Operation().label("request"));
        try {
            // Gives frame 0, committed, with the inner REQUIRES_NEW transaction as its only child.
            outer.executeWithoutResult(s -> inner.executeWithoutResult(t -> { }));
            // Ends normally but marked rollback-only, so frame 1 is RolledBack.
            inner.executeWithoutResult(TransactionStatus::setRollbackOnly);
            // The exception rolls back frame 2 and then propagates to the catch below.
            inner.executeWithoutResult(s -> { throw new IllegalStateException(); });
        } catch (IllegalStateException expected) {
        }
        try {    // a joined transaction adds no operation; the rollback it asks for fails the commit
            // Frame 3 is the outer definition, RolledBack and with no children.
            outer.executeWithoutResult(s -> new TransactionTemplate(manager).executeWithoutResult(t -> t.setRollbackOnly()));
        } catch (UnexpectedRollbackException expected) {
        }
        // Committed directly through the manager, giving frame 4 with REQUIRED, DEFAULT isolation
        // and read-only false.
        manager.commit(manager.getTransaction(null));    // the default definition
        builder.exit();
        config.getDispatcher().unregister(listener);

        List<Frame> frames = traces.get(0).getRootFrame().getChildren();
        // Five top-level frames, one for each outermost new transaction above.
        assertEquals(5, frames.size());
        assertEquals("Transaction [OrderService.placeOrder] REQUIRED SERIALIZABLE true Committed", describe(frames.get(0)));
        assertEquals("Transaction REQUIRES_NEW DEFAULT false Committed", describe(frames.get(0).getChildren().get(0)));
        assertEquals("Transaction REQUIRES_NEW DEFAULT false RolledBack", describe(frames.get(1)));
        assertEquals("Transaction REQUIRES_NEW DEFAULT false RolledBack", describe(frames.get(2)));
        assertEquals("Transaction [OrderService.placeOrder] REQUIRED SERIALIZABLE true RolledBack", describe(frames.get(3)));
        assertTrue(frames.get(3).getChildren().isEmpty());
        assertEquals("Transaction REQUIRED DEFAULT false Committed", describe(frames.get(4)));
    }

    /**
     * Also asserts the operation type, so each frame checked must be a TRANSACTION operation.
     */
    private static String describe(Frame frame) {
        TransactionOperation op = (TransactionOperation) frame.getOperation();
        assertEquals("TRANSACTION", op.getType().getName());
        return op.getLabel() + " " + op.getPropagationAsString() + " " + op.getIsolationLevelAsString() + " "
                + op.isReadOnly() + " " + op.getStatus();
    }
}
