// A small stand-in for an outside persistence library that cannot be had, written from this
// project's calls: JDBC connections to the H2 database named by the system property v3api.db.url,
// the thread's open transaction, and the execution of SelectQuery objects.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

	public static final String DEFAULT_URL = "jdbc:h2:mem:v3api;DB_CLOSE_DELAY=-1";

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private final ThreadLocal<Connection> txnConnection = new ThreadLocal<>();

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * The thread's transaction connection when one is bound (closing the returned handle leaves the
	 * transaction open), else a new autocommit connection that the caller closes.
	 */
	public Connection getConnection() throws SQLException {
		Connection bound = txnConnection.get();
		if (bound != null) {
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
				switch (method.getName()) {
				case "close":
					return null;
				case "isClosed":
					return bound.isClosed();
				default:
					try {
						return method.invoke(bound, args);
					} catch (InvocationTargetException ex) {
						throw ex.getCause();
					}
				}
			});
		}
		return DriverManager.getConnection(System.getProperty("v3api.db.url", DEFAULT_URL));
	}

	/**
	 * Binds (or, with null, unbinds) the transaction connection of the current thread.
	 */
	public void setTransactionConnection(Connection connection) {
		if (connection == null) {
			txnConnection.remove();
		} else {
			txnConnection.set(connection);
		}
	}

	public boolean isTransactionActive() {
		return txnConnection.get() != null;
	}

	/**
	 * Runs the query as one parameterised SELECT and returns its rows, one value per select column
	 * (query.getSelectColumns(); all columns of its tables when it names none).
	 */
	public List<Object[]> executeQuery(SelectQuery query) throws SQLException, QueryConstructionException {
		return execute(query, null, false);
	}

	/**
	 * Runs the query with the given columns in place of its select columns.
	 */
	public List<Object[]> executeQuery(SelectQuery query, List<Column> columns) throws SQLException, QueryConstructionException {
		return execute(query, columns, false);
	}

	/**
	 * The number of rows the query gives (its range and order ignored).
	 */
	public long executeCount(SelectQuery query) throws SQLException, QueryConstructionException {
		List<Object[]> rows = execute(query, null, true);
		return rows.isEmpty() ? 0L : ((Number) rows.get(0)[0]).longValue();
	}

	private List<Object[]> execute(SelectQuery query, List<Column> columns, boolean countRows) throws SQLException, QueryConstructionException {
		List<Object> params = new ArrayList<>();
		String sql = ((SelectQueryImpl) query).toSQL(columns, countRows, params);
		List<Object[]> rows = new ArrayList<>();
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				setParameter(ps, i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				int count = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = getValue(rs, i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * Binds one value: java.util.Date as a timestamp, JSON null (any object whose equals(null) is
	 * true) as SQL NULL.
	 */
	public static void setParameter(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value == null || value.equals(null)) {
			ps.setObject(index, null);
		} else if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
			ps.setTimestamp(index, new java.sql.Timestamp(((java.util.Date) value).getTime()));
		} else {
			ps.setObject(index, value);
		}
	}

	/**
	 * Reads one value: CLOB as String, BLOB as byte[], everything else as JDBC gives it.
	 */
	public static Object getValue(ResultSet rs, int index) throws SQLException {
		Object value = rs.getObject(index);
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			return blob.getBytes(1, (int) blob.length());
		}
		return value;
	}
}
