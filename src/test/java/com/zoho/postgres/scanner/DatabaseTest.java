package com.zoho.postgres.scanner;

import org.junit.After;
import org.junit.Before;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Gives each test a connection to the database named by the db.url setting, with an empty schema
 * of its own first on the search path.
 */
public abstract class DatabaseTest {

	protected Connection connection;

	@Before
	public void connect() throws SQLException {
		connection = DriverManager.getConnection(System.getProperty("db.url",
				"jdbc:postgresql://localhost:5432/scanner_test?user=postgres&password=postgres"));
		execute("DROP SCHEMA IF EXISTS scanner_test CASCADE", "CREATE SCHEMA scanner_test",
				"SET search_path = scanner_test, public");
	}

	@After
	public void disconnect() throws SQLException {
		connection.close();
	}

	protected void execute(String... sqls) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			for (String sql : sqls) {
				statement.execute(sql);
			}
		}
	}

	protected String query(String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			resultSet.next();
			return resultSet.getString(1);
		}
	}
}
