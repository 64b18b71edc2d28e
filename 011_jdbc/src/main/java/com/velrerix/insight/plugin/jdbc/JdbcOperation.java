package com.velrerix.insight.plugin.jdbc;

import com.velrerix.insight.intercept.operation.BasicOperation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one JDBC statement's SQL and bound parameters, which are kept raw and only converted to
 * strings, cut to MAX_PARAM_LENGTH, when read.
 */
public class JdbcOperation extends BasicOperation {
    public static final int MAX_PARAM_LENGTH = 40; // the maximum number of characters to keep
    
    private final String sql;
    
    // Since we don't actually know how many parameters there are, build them up as they
    // come into the list.  It's possible to get these out of order however, so initialise
    // to the guess at the most likely number of parameters 
    private final List<Object> parameters = new ArrayList<Object>(5);
    
    private final Map<String,Object> mappedParameters = new HashMap<String,Object>();
    
    public JdbcOperation(String sql, SourceCodeLocation scl) {
        super(scl);
        this.sql = sql;
    }
    
    public String getLabel() {
        return createLabel(sql);
    }
    
    public OperationType getType() {
        return OperationType.valueOf("JDBC");
    }

    public String getSql() {
        return sql;
    }
    
    /**
     * Returns a fresh copy on each call; unset positions come back as "".
     */
    public List<String> getParameters() {
        List<String> res = new ArrayList<String>(parameters.size());
        for(Object o : parameters) {
            res.add(stringifyAndTruncate(o));
        }
        return Collections.unmodifiableList(res);
    }
    
    public Map<String,String> getMappedParameters() {
        Map<String,String> res = new HashMap<String,String>();
        for(Map.Entry<String,Object> keyVal : mappedParameters.entrySet()) {
            res.put(keyVal.getKey(), stringifyAndTruncate(keyVal.getValue()));
        }
        return Collections.unmodifiableMap(res);
    }

    /**
     * Builds the whole stringified map on each call just to get its keys.
     */
    public Set<String> getMappedParameterKeys() {
        return getMappedParameters().keySet();
    }
    
    // Converts the parameter to a string cut to at most MAX_PARAM_LENGTH characters; null gives "".
    public static String stringifyAndTruncate(Object parameter) {
        if (parameter == null) {
            return "";
        }
        String paramStr = parameter.toString();
        int paramLen = Math.min(MAX_PARAM_LENGTH, paramStr.length());
        return paramStr.substring(0, paramLen);
    }

    /**
     * JDBC indices start at 1. The list is padded with nulls up to the index so set() can't fail:
     * index 3 on an empty list adds three nulls, then sets position 2. Index 0 or below throws. A
     * repeated index overwrites.
     */
    public void setParameter(int index, Object parameter) {
        index = index - 1;  // zero based
        for(int currentSize = parameters.size(); currentSize++ <= index;) {
            parameters.add(null);
        }
        parameters.set(index, parameter);
    }

    public void setParameter(String key, Object parameter) {
        mappedParameters.put(key, parameter);
    }
    
    /**
     * Matching is on the prefix only, ignoring case. Leading spaces, comments or "Unknown SQL" all
     * give "JDBC CALL", and a null sql throws.
     */
    public static String createLabel(String sql) {
        String upperSql = sql.toUpperCase();
        if (upperSql.startsWith("SELECT")) {
            return "JDBC SELECT";
        } else if (upperSql.startsWith("INSERT")) {
            return "JDBC INSERT";
        } else if (upperSql.startsWith("DELETE")) {
            return "JDBC DELETE";
        } else if (upperSql.startsWith("UPDATE")) {
            return "JDBC UPDATE";
        } else {
            return "JDBC CALL";
        }
    }
}
