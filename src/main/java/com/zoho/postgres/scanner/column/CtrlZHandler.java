/*
 * Strips every U+001A (Ctrl-Z) character from a citext column with one UPDATE. The UPDATE is
 * limited to the rows whose ctids a prior scan found, and it runs on the given connection. The
 * records are expected to hold the ctid text in their first column, as CtrlZScanner's SELECT ctid
 * query produces.
 */
package com.zoho.postgres.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.column.ColumnHandler;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The Handler will remove the ctrl-z characters using REPLACE
 */
public class CtrlZHandler implements ColumnHandler {
	
	private static final Logger LOGGER = Logger.getLogger(CtrlZHandler.class.getName());

	@Override
	public boolean isApplicable(Column column) {
		return column.type().equals("citext");
	}

	@Override
	public void handle(Column column, List<Record> ctrlZScannedRecords, Connection connection) {
		
		// Leaves the database untouched when datavalidToHandle rejects the scanned list.
		if(!datavalidToHandle(ctrlZScannedRecords)) {
			return;
		}
		StringBuilder updateQuery = new StringBuilder();
		updateQuery.append("UPDATE")
					.append(" ")
					.append(resolveTableName(column.tableName()))
					.append(" ")
					.append("SET")
					.append(" ")
					.append(resolveColumnName(column.name()))
					.append(" ")
					.append("=")
					.append(" ")
					.append("REPLACE(")
					.append(resolveColumnName(column.name()))
					.append(",")
					.append("U&'"+"\\001A'")
					.append(",")
					.append("''")
					.append(")")
					.append(" ")
					.append("WHERE")
					.append(" ")
					.append("ctid")
					.append(" ")
					.append("IN")
					.append(" ")
					.append("(");
					
					// Each ctid is quoted and the values are joined with commas. For example,
					// records (0,1) and (3,7) give IN ('(0,1)', '(3,7)').
					updateQuery.append(ctrlZScannedRecords.stream()
							.map(s -> "\'" + s.getString(1) + "\'")
							.collect(Collectors.joining(", ")));
					
					updateQuery.append(")");
					
		LOGGER.log(Level.FINE, "Update Query to be executed : {0} ", updateQuery.toString());
		
		// The update count covers every row matched by ctid. An SQLException is only logged, so
		// the caller is never told whether the update succeeded.
		try(Statement statement = connection.createStatement()){				
			int updCount = statement.executeUpdate(updateQuery.toString());
			LOGGER.log(Level.INFO, "Removed ^Z character in {0} rows", updCount);
				
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Exception while executing Update Query : {0}", e.getMessage());
		}
	}
	
}
