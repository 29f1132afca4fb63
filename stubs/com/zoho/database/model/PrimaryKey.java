/*
 * Stand-in for outside code that this repository does not hold: a table's primary key as the
 * scanning host describes it.
 */
package com.zoho.database.model;

import java.util.List;

public class PrimaryKey {

	private final String name;
	private final String tableName;
	private final List<String> pkColumnNames;

	public PrimaryKey(String name, String tableName, List<String> pkColumnNames) {
		this.name = name;
		this.tableName = tableName;
		this.pkColumnNames = pkColumnNames;
	}

	public String name() {
		return name;
	}

	public String tableName() {
		return tableName;
	}

	public List<String> pkColumnNames() {
		return pkColumnNames;
	}
}
