/*
 * Stand-in for outside code that this repository does not hold: a table as the scanning host
 * describes it.
 */
package com.zoho.database.model;

import java.util.List;
import java.util.Optional;

public class Table {

	private final String name;
	private final PrimaryKey primaryKey;
	private final List<Index> uniqueKeys;
	private final List<Index> indexes;

	public Table(String name, PrimaryKey primaryKey, List<Index> uniqueKeys, List<Index> indexes) {
		this.name = name;
		this.primaryKey = primaryKey;
		this.uniqueKeys = uniqueKeys;
		this.indexes = indexes;
	}

	public String name() {
		return name;
	}

	public Optional<PrimaryKey> primaryKey() {
		return Optional.ofNullable(primaryKey);
	}

	public List<Index> uniqueKeys() {
		return uniqueKeys;
	}

	public List<Index> indexes() {
		return indexes;
	}
}
