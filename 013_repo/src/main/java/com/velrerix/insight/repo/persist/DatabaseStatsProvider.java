/*
 * Publishes one row-count statistic for each table listed in the database's PUBLIC schema.
 * getStats first reads table names through the JDBC connection behind the Hibernate session. It
 * then runs a native count query for each table through the same entity manager. Each stat is
 * named "db/<table>", and a failure while counting one table drops only that table's stat.
 */
package com.velrerix.insight.repo.persist;

import com.velrerix.insight.annotation.InsightRepository;
import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.application.ProvidesStats;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.annotation.Transactional;

@InsightRepository
@Qualifier("databaseStatsProvider")
@Transactional
public class DatabaseStatsProvider implements ProvidesStats {
	/**
	 * All statistics published by this stats provider are prefixed with this string
	 */
	public static final String STATS_GROUP_PREFIX = "db";

	@PersistenceContext
	private EntityManager eMan;

	public DatabaseStatsProvider() {
		super();
	}
	
    public String getGroupPrefix() {
	    return STATS_GROUP_PREFIX;
    }

    public List<ApplicationStat> getStats() {
	    List<ApplicationStat> res = new ArrayList<ApplicationStat>();
	    // A count failure for one table is swallowed so the remaining tables are still reported;
	    // errors while listing tables are not caught here and propagate to the caller.
	    for (String table : getTableNames()) {
	    	try {
	    		res.add(getStatForTable(table));
	    	} catch (Exception e) {
	    		// eat the exception - do not make it propagate
	    	}
	    }
	    
	    return res;
    }

	ApplicationStat getStatForTable(String table) {
	    Query q = eMan.createNativeQuery("select count(*) from " + table);
		// The driver decides the numeric type that count(*) returns, so it is read as Number and
		// narrowed with longValue.
		Number count = (Number) q.getSingleResult();
		return new ApplicationStat(STATS_GROUP_PREFIX + "/" + table,
		                           count.longValue(), "Num. records in table " + table);
    }

	/**
	 * doWork hands this callback the session's own JDBC connection rather than a new one, and the
	 * callback fills a local list that this method then returns.
	 */
	private List<String> getTableNames() {
		final List<String> tables = new ArrayList<String>();
		((Session) eMan.getDelegate()).doWork(new Work() {
			public void execute(Connection connection) throws SQLException {
				tables.addAll(getTableNames(connection));
			}
		});
		return tables;
	}
	
	private List<String> getTableNames(Connection conn) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		List<String> tableNames = new ArrayList<String>();
		// A null catalog, table pattern and type filter match every table in schema PUBLIC; column
		// 3 of each row is TABLE_NAME in the JDBC metadata layout.
		ResultSet rs = md.getTables(null, "PUBLIC", null, null);
		try {
			rs.beforeFirst();
			while (rs.next())
				tableNames.add(rs.getString(3));
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return tableNames;
	}
}
