/*
 * Stand-in for outside code that this repository does not hold: the scanning host's type for a
 * handler of what a column scanner found.
 */
package com.zoho.db.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.ScannerSupport;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Logger;

public interface ColumnHandler extends ScannerSupport {

	Logger LOGGER = Logger.getLogger(ColumnHandler.class.getName());

	boolean isApplicable(Column column);

	void handle(Column column, List<Record> records, Connection connection);
}
