/*
 * Stand-in for outside code that this repository does not hold: a table's column as the scanning
 * host describes it.
 */
package com.zoho.database.model;

public class Column {

	private final String name;
	private final String tableName;
	private final String type;
	private final boolean nullable;

	public Column(String name, String tableName, String type, boolean nullable) {
		this.name = name;
		this.tableName = tableName;
		this.type = type;
		this.nullable = nullable;
	}

	public String name() {
		return name;
	}

	public String tableName() {
		return tableName;
	}

	public String type() {
		return type;
	}

	public boolean isNullable() {
		return nullable;
	}
}
