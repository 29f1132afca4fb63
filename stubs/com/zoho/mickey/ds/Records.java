/*
 * Stand-in for outside code that this repository does not hold: runs SQL on a JDBC connection and
 * streams the rows as Records. Only the members that the scanners call are here.
 */
package com.zoho.mickey.ds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class Records {

	private final String sql;
	private final Object[] params;
	private Connection connection;

	private Records(String sql, Object[] params) {
		this.sql = sql;
		this.params = params;
	}

	public static Records sql(String sql, Object... params) {
		return new Records(sql, params);
	}

	public Records connection(Connection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * This stand-in never rewrites the SQL it is given, so every execution is already plain.
	 */
	public Records forcePlainExecution(boolean forcePlainExecution) {
		return this;
	}

	/**
	 * Rows are read as the stream is consumed; closing the stream closes the statement.
	 */
	public Stream<Record> stream() {
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			try {
				for (int i = 0; i < params.length; i++) {
					statement.setObject(i + 1, params[i]);
				}
				ResultSet resultSet = statement.executeQuery();
				Spliterator<Record> rows = new Spliterators.AbstractSpliterator<Record>(Long.MAX_VALUE, Spliterator.ORDERED) {
					@Override
					public boolean tryAdvance(Consumer<? super Record> action) {
						try {
							if (!resultSet.next()) {
								return false;
							}
							action.accept(Record.of(resultSet));
							return true;
						} catch (SQLException e) {
							throw new IllegalStateException(e.getMessage(), e);
						}
					}
				};
				return StreamSupport.stream(rows, false).onClose(() -> {
					try {
						statement.close();
					} catch (SQLException e) {
						throw new IllegalStateException(e.getMessage(), e);
					}
				});
			} catch (SQLException e) {
				statement.close();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
