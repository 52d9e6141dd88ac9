/*
 * Stand-in for the destination database's JDBC driver (not the maker's driver): it accepts
 * jdbc:singlestore:// URLs and hands every connection to MariaDB Connector/J at the same host and
 * port, at READ COMMITTED as the destination works. It carries out itself the one statement
 * MariaDB lacks, LOAD DATA LOCAL INFILE ... FORMAT AVRO (col <- %::field, @var <- %::field, ...)
 * [SET col = expr(@var), ...], by reading the Avro file and inserting its rows with parameters.
 * Three forms of the destination's dialect that MariaDB rejects are rewritten: PARTITIONS n of
 * CREATE DATABASE is dropped, DELETE FROM t a WHERE ... becomes DELETE a FROM t a WHERE ..., and
 * TO_DATE(s,'YYYY-MM-DD HH24:MI:SS') becomes STR_TO_DATE(s,'%Y-%m-%d %H:%i:%s'). Every other
 * statement passes through unchanged.
 */
package com.elnenia.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

public class Driver implements java.sql.Driver {

	static final String PREFIX = "jdbc:singlestore:";
	static final String TARGET = "jdbc:mariadb:";

	static final Pattern LOAD_AVRO = Pattern.compile(
			"(?is)\\s*LOAD\\s+DATA\\s+LOCAL\\s+INFILE\\s+'((?:[^'\\\\]|\\\\.)*)'\\s+INTO\\s+TABLE\\s+(\\S+)\\s+FORMAT\\s+AVRO\\s*\\((.*?)\\)\\s*(?:SET\\s+(.*))?");
	static final Pattern MAPPING = Pattern.compile("\\s*(@?`?[^`<\\s]+`?)\\s*<-\\s*%::(\\S+)\\s*");
	static final Pattern DELETE_ALIAS = Pattern.compile("(?is)^(\\s*DELETE)\\s+FROM\\s+(\\S+)\\s+(?!WHERE\\b)(\\w+)(\\s+WHERE\\b.*)$");
	static final Pattern TO_DATE = Pattern.compile("(?i)\\bTO_DATE\\(([^,()]*),\\s*'([^']*)'\\)");
	static final Pattern PARTITIONS = Pattern.compile("(?is)^(\\s*CREATE\\s+DATABASE\\s.*?)\\s+PARTITIONS\\s+\\d+\\s*$");

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) return null;
		String target = TARGET + url.substring(PREFIX.length());
		try {
			Class.forName("org.mariadb.jdbc.Driver");
		} catch (ClassNotFoundException ex) {
			throw new SQLException("MariaDB Connector/J is not on the classpath", ex);
		}
		Connection conn = DriverManager.getDriver(target).connect(target, info);
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		return (Connection) proxy(Connection.class, conn, (c, method, args) -> {
			String name = method.getName();
			if (name.equals("prepareStatement") && args[0] instanceof String) {
				String sql = (String) args[0];
				if (LOAD_AVRO.matcher(sql).matches()) {
					return loadStatement(conn, sql);
				}
				args[0] = rewrite(sql);
			} else if (name.equals("createStatement")) {
				Statement stmt = (Statement) method.invoke(conn, args);
				return proxy(Statement.class, stmt, (s, m, a) -> {
					if (a != null && a.length > 0 && a[0] instanceof String && m.getName().startsWith("execute")) {
						String sql = (String) a[0];
						if (LOAD_AVRO.matcher(sql).matches()) return load(conn, sql);
						a[0] = rewrite(sql);
					}
					return m.invoke(stmt, a);
				});
			}
			return method.invoke(conn, args);
		});
	}

	static String rewrite(String sql) {
		sql = TO_DATE.matcher(sql).replaceAll(t -> "STR_TO_DATE(" + t.group(1) + ",'" + t.group(2).replace("YYYY", "%Y").replace("MM", "%m")
				.replace("DD", "%d").replace("HH24", "%H").replace("MI", "%i").replace("SS", "%s") + "')");
		Matcher m = PARTITIONS.matcher(sql);
		if (m.matches()) return m.group(1);
		m = DELETE_ALIAS.matcher(sql);
		return m.matches() ? m.group(1) + " " + m.group(3) + " FROM " + m.group(2) + " " + m.group(3) + m.group(4) : sql;
	}

	// A statement whose execute runs the Avro load; everything else is answered by a plain statement.
	static PreparedStatement loadStatement(Connection conn, String sql) throws SQLException {
		PreparedStatement plain = conn.prepareStatement("SELECT 1");
		return (PreparedStatement) proxy(PreparedStatement.class, plain, (p, m, a) -> {
			switch (m.getName()) {
				case "executeUpdate": case "executeLargeUpdate": return load(conn, sql);
				case "execute": load(conn, sql); return false;
				default: return m.invoke(plain, a);
			}
		});
	}

	// Reads the Avro file and inserts its rows; returns the row count.
	static int load(Connection conn, String sql) throws SQLException {
		Matcher m = LOAD_AVRO.matcher(sql);
		if (!m.matches()) throw new SQLException("Not a LOAD DATA ... FORMAT AVRO statement: " + sql);
		String file = m.group(1).replace("\\\\", "\\");
		String table = m.group(2);
		List<String> columns = new ArrayList<>();
		List<String> values = new ArrayList<>();
		List<String> fields = new ArrayList<>();   // Avro field bound by each ?
		List<String> varFields = new ArrayList<>();
		List<String> vars = new ArrayList<>();
		for (String item : m.group(3).split(",")) {
			Matcher im = MAPPING.matcher(item);
			if (!im.matches()) throw new SQLException("Bad mapping '" + item + "' in " + sql);
			if (im.group(1).startsWith("@")) {
				vars.add(im.group(1));
				varFields.add(im.group(2));
			} else {
				columns.add(im.group(1));
				values.add("?");
				fields.add(im.group(2));
			}
		}
		if (m.group(4) != null) {
			for (String set : m.group(4).split(",(?![^()]*\\))")) {
				int eq = set.indexOf('=');
				columns.add(set.substring(0, eq).trim());
				StringBuilder expr = new StringBuilder();
				Matcher vm = Pattern.compile("@\\w+").matcher(set.substring(eq + 1));
				while (vm.find()) {
					int v = vars.indexOf(vm.group());
					if (v < 0) throw new SQLException("Unknown variable " + vm.group() + " in " + sql);
					fields.add(varFields.get(v));
					vm.appendReplacement(expr, "?");
				}
				vm.appendTail(expr);
				values.add(expr.toString().trim());
			}
		}
		String insert = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", values) + ")";
		int count = 0;
		try (DataFileReader<GenericRecord> reader = new DataFileReader<>(new File(file), new GenericDatumReader<>());
				PreparedStatement stmt = conn.prepareStatement(insert)) {
			for (GenericRecord rec : reader) {
				for (int i = 0; i < fields.size(); i++) {
					Object v = rec.get(fields.get(i));
					if (v instanceof ByteBuffer) {
						ByteBuffer b = ((ByteBuffer) v).duplicate();
						byte[] bytes = new byte[b.remaining()];
						b.get(bytes);
						stmt.setBytes(i + 1, bytes);
					} else {
						stmt.setObject(i + 1, v == null ? null : v.toString());
					}
				}
				stmt.addBatch();
				// Rows go in as batches of 1000 parameterised INSERTs on the caller's connection.
				// Under autocommit, a failure part way leaves the earlier batches written, whereas
				// the real driver sends the single LOAD DATA statement to the server.
				if (++count % 1000 == 0) stmt.executeBatch();
			}
			stmt.executeBatch();
		} catch (java.io.IOException ex) {
			throw new SQLException("Cannot read " + file + " - " + ex.getMessage(), ex);
		}
		return count;
	}

	interface Handler {
		Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable;
	}

	static Object proxy(Class<?> type, Object target, Handler handler) {
		InvocationHandler h = (p, method, args) -> {
			try {
				return handler.invoke(p, method, args);
			} catch (InvocationTargetException ex) {
				throw ex.getCause();
			}
		};
		return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
