/*
 * Creates a JdbcOperation for each outermost execute call on a plain Statement whose first
 * argument is the SQL string.
 */
package com.velrerix.insight.plugin.jdbc;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.metrics.collection.AbstractMetricCollectionAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

// In the case of Statements, we already have the SQL for the operation.
@Aspect
public class JdbcStatementMetricCollectionAspect extends AbstractMetricCollectionAspect {

    @Pointcut(value = ("execution(* java.sql.Statement.execute*(java.lang.String, ..))"), argNames = "")
    public void statementExecution() {
    }

    @Pointcut(value = ("(statementExecution() && " + "!cflowbelow(statementExecution()))"), argNames = "")
    public void collectionPoint() {
    }

    @Override
    protected Operation createOperation(JoinPoint jp) {
        // The pointcut requires a String first parameter, so index 0 is the SQL, which also sets
        // the label.
        return new JdbcOperation((String) jp.getArgs()[0], getSourceCodeLocation(jp));
    }

}
