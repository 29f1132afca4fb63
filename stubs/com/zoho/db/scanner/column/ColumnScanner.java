/*
 * Stand-in for outside code that this repository does not hold: the scanning host's type for a
 * scanner of one column.
 */
package com.zoho.db.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.ScannerSupport;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ColumnScanner extends ScannerSupport {

	boolean isApplicable(Column column);

	List<Record> scan(Column column, Connection connection) throws SQLException;
}
