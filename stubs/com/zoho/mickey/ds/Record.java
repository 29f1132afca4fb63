/*
 * Stand-in for outside code that this repository does not hold: one row, read by 1-based column
 * index as in JDBC.
 */
package com.zoho.mickey.ds;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Record {

	private final List<String> columnNames;
	private final List<Object> values;

	private Record(List<String> columnNames, List<?> values) {
		this.columnNames = Collections.unmodifiableList(new ArrayList<>(columnNames));
		this.values = Collections.unmodifiableList(new ArrayList<>(values));
	}

	public static Record from(List<Meta> metas, List<String> columnNames, List<?> values) {
		return new Record(columnNames, values);
	}

	static Record of(ResultSet resultSet) throws SQLException {
		ResultSetMetaData metaData = resultSet.getMetaData();
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			names.add(metaData.getColumnLabel(i));
			values.add(resultSet.getObject(i));
		}
		return new Record(names, values);
	}

	public List<String> columnNames() {
		return columnNames;
	}

	public String getString(int index) {
		Object value = values.get(index - 1);
		return value == null ? null : value.toString();
	}

	public int getInt(int index) {
		return ((Number) values.get(index - 1)).intValue();
	}

	public boolean getAsBoolean(int index) {
		return Boolean.parseBoolean(getString(index));
	}
}
