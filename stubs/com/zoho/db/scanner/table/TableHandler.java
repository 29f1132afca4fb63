/*
 * Stand-in for outside code that this repository does not hold: the scanning host's type for a
 * handler of what a table scanner found.
 */
package com.zoho.db.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.ScannerSupport;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.util.List;

public interface TableHandler extends ScannerSupport {

	boolean isApplicable(Table table);

	void handle(Table table, List<Record> records, Connection connection);
}
