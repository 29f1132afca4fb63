/*
 * Stand-in for outside code that this repository does not hold: the scanning host's type for a
 * scanner of a primary key.
 */
package com.zoho.db.scanner.primarykey;

import com.zoho.database.model.PrimaryKey;
import com.zoho.db.scanner.ScannerSupport;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface PrimaryKeyScanner extends ScannerSupport {

	List<Record> scan(PrimaryKey primaryKey, Connection connection) throws SQLException;
}
