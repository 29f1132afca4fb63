/*
 * Stand-in for outside code that this repository does not hold: the scanning host's type for a
 * scanner of whole tables, prepared once before the tables are scanned and aborted after.
 */
package com.zoho.db.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.ScannerSupport;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface TableScanner extends ScannerSupport {

	void prepare(Connection connection);

	default boolean isApplicable(Table table) {
		return true;
	}

	List<Record> scan(Table table, Connection connection) throws SQLException;

	void abort(Connection connection);
}
