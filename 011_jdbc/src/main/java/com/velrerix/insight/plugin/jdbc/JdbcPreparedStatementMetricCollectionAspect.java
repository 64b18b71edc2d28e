/*
 * Tracks each prepared or callable statement from creation to execution so that its SQL and bound
 * parameters end up on one JdbcOperation. When a connection prepares a statement or call, the SQL
 * is captured and a new operation is stored in the statement map keyed by the returned statement.
 * Later indexed or named setter calls add their values to that same operation, and
 * createOperation, overridden from the base aspect, looks it up at execution time. A statement not
 * found in the map gets a fresh operation labelled with the placeholder SQL.
 */
package com.velrerix.insight.plugin.jdbc;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.metrics.collection.AbstractMetricCollectionAspect;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class JdbcPreparedStatementMetricCollectionAspect extends AbstractMetricCollectionAspect {
    private static final String UNKNOWN_SQL = "Unknown SQL";
    
    /**
     * Map linking JDBC prepared statements to their metrics operation instances. It uses
     * a weak hash map to ensure that entries are dropped as statements are garbage collected
     * from the pool; synchronized, as the aspect serves all threads
     */
    private Map<PreparedStatement, JdbcOperation> statementOperationMap
        = Collections.synchronizedMap(new WeakHashMap<PreparedStatement, JdbcOperation>());

    @Pointcut(value = "execution(* java.sql.PreparedStatement.execute*())", argNames = "")
    public void preparedStatementExecution() {
    }

    /**
     * Excludes execute calls nested inside another execute call on the stack, so one outer
     * execution yields one collection point rather than several.
     */
    @Pointcut(value = ("(preparedStatementExecution() && "
            + "!cflowbelow(preparedStatementExecution()))"), argNames = "")
    public void collectionPoint() {
    }

    /**
     * Binds the SQL text passed to prepareStatement or prepareCall; the statement itself comes
     * from the return value in the advice below.
     */
    @Pointcut(value = (  "((execution(java.sql.PreparedStatement "
               + "java.sql.Connection.prepareStatement(java.lang.String, ..)) "
               + "|| execution(java.sql.CallableStatement "
               + "java.sql.Connection.prepareCall(java.lang.String, ..))) "
               + "&& args(sql))"), argNames = "sql")
    void preparedStatementCreation(String sql) {
    }

    /**
     * Matches two-argument setters with an int index first, e.g. setString(1, "abc"), and binds
     * the statement receiving the value.
     */
    @Pointcut(value = (  "(execution(public void java.sql.PreparedStatement.set*(int, *)) "
               + "&& (this(statement) && args(index, parameter)))"), argNames = "statement,index,parameter")
    void preparedStatementSetParameter(PreparedStatement statement, int index, Object parameter) {
    }

    /**
     * Matches named setters on callable statements, e.g. setInt("id", 7).
     */
    @Pointcut(value = (  "(execution(public void java.sql.CallableStatement.set*(java.lang.String, *)) "
                + "&& (this(statement) && args(key, parameter)))"), argNames = "statement,key,parameter")
    void callableStatementSetParameter(CallableStatement statement, String key, Object parameter) {
    }


    /**
     * Runs only when the prepare call returns normally, and replaces any operation already stored
     * for that statement.
     */
    @AfterReturning(pointcut = "preparedStatementCreation(sql)", returning = "statement", argNames = "sql,statement")
    public void afterCreatingStatement(String sql, PreparedStatement statement,
            JoinPoint thisJoinPoint) {
        createOperationForStatement(thisJoinPoint, statement, sql);
    }
    
    @AfterReturning(pointcut = "preparedStatementSetParameter(statement, index, parameter)",
            returning = "", argNames = "statement,index,parameter")
    public void afterSettingParameter(PreparedStatement statement, int index, Object parameter,
            JoinPoint thisJoinPoint) {
        // A setter can reach a statement whose creation was not intercepted, so this may create a
        // placeholder operation.
        JdbcOperation operation = getOrCreateOperationForStatement(thisJoinPoint, statement);
        operation.setParameter(index, parameter);
    }

    @AfterReturning(pointcut = "callableStatementSetParameter(statement, parameterName, parameter)",
            returning = "", argNames = "statement,parameterName,parameter")
    public void afterSettingCallableParameter(PreparedStatement statement, String parameterName,
            Object parameter, JoinPoint thisJoinPoint) {
        JdbcOperation operation = getOrCreateOperationForStatement(thisJoinPoint, statement);
        operation.setParameter(parameterName, parameter);
    }

    
    @Override
    protected Operation createOperation(JoinPoint jp) {
        // The cast holds because this is reached for execute join points on a PreparedStatement.
        PreparedStatement statement = (PreparedStatement) jp.getThis();
        return getOrCreateOperationForStatement(jp, statement);
    }
    
    private JdbcOperation createOperationForStatement(JoinPoint jp, PreparedStatement statement, String sql) {
        JdbcOperation operation = new JdbcOperation(sql, getSourceCodeLocation(jp));
        statementOperationMap.put(statement, operation);
        return operation;
    }
    
    private JdbcOperation getOrCreateOperationForStatement(JoinPoint jp, PreparedStatement statement) {
        JdbcOperation op = statementOperationMap.get(statement);
        // A miss stores the new operation, so later setters and execution on the same statement
        // share it.
        if (op == null) {
            op = createOperationForStatement(jp, statement, UNKNOWN_SQL);
        }
        return op;
    }
}
