/*
 * Stand-in for outside code that this repository does not hold: the helpers that the scanning
 * host's scanner and handler types give every implementation.
 */
package com.zoho.db.scanner;

import com.zoho.mickey.ds.Record;

import java.util.Collections;
import java.util.List;

public interface ScannerSupport {

	/**
	 * Quotes a table name as a PostgreSQL identifier, e.g. {@code my"table} gives {@code "my""table"}.
	 */
	default String resolveTableName(String tableName) {
		return "\"" + tableName.replace("\"", "\"\"") + "\"";
	}

	default String resolveColumnName(String columnName) {
		return resolveTableName(columnName);
	}

	default String resolveRelationName(String relationName) {
		return resolveTableName(relationName);
	}

	/**
	 * False for null, an empty list and a scanner's one-column EXCEPTION record, so that a handler
	 * never acts on an error message.
	 */
	default boolean datavalidToHandle(List<Record> records) {
		return records != null && !records.isEmpty()
				&& !records.get(0).columnNames().equals(Collections.singletonList("EXCEPTION"));
	}
}
