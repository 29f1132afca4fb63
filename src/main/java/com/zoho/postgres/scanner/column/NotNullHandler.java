package com.zoho.postgres.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.column.ColumnHandler;
import com.zoho.mickey.ds.Record;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;

/**
 * The Handler to handle invalid values of a non-nullable column<br>
 * eg -> NOT NULL<br>
 * The scanner will scan for NULLs over the table and obtain the ctids 
 * corresponding to the NULL records <br>
 * The Handler handles the ctids by deleting the corresponding records
 */
public class NotNullHandler implements ColumnHandler {
	/**
	 * Only NOT NULL columns are handled.
	 */
	@Override
	public boolean isApplicable(Column column) {
		return !column.isNullable();
	}
	
	/**
	 * @param column -  {@link Column}
	 * @param ctids - ctid of invalid values
	 * @param connection - database connection
	 */
	@Override
	public void handle(Column column, List<Record> ctids, Connection connection) {
		
		if(!datavalidToHandle(ctids)) {
			return;
		}
		
		try(Statement statement = connection.createStatement()) {
			
			// Runs one DELETE per ctid on a shared statement. A failure on one row is logged and
			// the remaining ctids are still tried.
			ctids.forEach(ctid -> {
				String value = "'" + ctid.getString(1) + "'";
				StringJoiner deleteQuery = new StringJoiner(" ");
				deleteQuery.add("DELETE")
				.add("FROM")
				.add(resolveTableName(column.tableName()))
				.add("WHERE")
				.add("ctid")
				.add("=")
				.add(value)
				.add(";");
				
				LOGGER.log(Level.FINE, "QUERY :: {0}", deleteQuery);
				
				try {
					int rowsDeleted = statement.executeUpdate(deleteQuery.toString());
					// Any count other than 1 is logged as Failed, e.g. 0 when the row is already
					// gone.
					LOGGER.log(Level.INFO, "Deletion of ctid {0} :: {1}", new Object[] {value, (rowsDeleted == 1) ? "Successful" : "Failed"});
				} catch (Exception dE) {
					LOGGER.log(Level.SEVERE,
							"Exception while deleting record with ctid :: {0} from table :: {1} with error message {2}",
							new Object[] {value, column.tableName(), dE.getMessage()});
				}
			});
				
		} catch(Exception e) {LOGGER.log(Level.SEVERE, "Error while creating statement object", e);}
		
	}

}
