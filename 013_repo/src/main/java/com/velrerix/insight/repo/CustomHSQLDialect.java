package com.velrerix.insight.repo;

import java.sql.Types;

import org.hibernate.dialect.H2Dialect;

/**
 * Extends the H2 dialect but maps JDBC BOOLEAN to the native boolean column and Hibernate types.
 */
public class CustomHSQLDialect extends H2Dialect {
    public CustomHSQLDialect() {
        super();
        //associate hibernate Boolean type with the HSQL Boolean type
        registerColumnType(Types.BOOLEAN, "boolean");
        registerHibernateType(Types.BOOLEAN, "boolean");
    }
}
