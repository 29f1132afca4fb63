/*
 * Finds the rows of a citext column whose value contains a U+001A character and returns their
 * ctids for a handler to act on. The caller sees one of three outcomes. If no row matches, it gets
 * null. Otherwise it gets a read-only list of ctid records. If the query fails, it gets a single
 * record whose EXCEPTION column carries the error message.
 */
package com.zoho.postgres.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.column.ColumnScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class CtrlZScanner implements ColumnScanner {

	private static final Logger LOGGER = Logger.getLogger(CtrlZScanner.class.getName());
	
	@Override
	public boolean isApplicable(Column column) {
		return column.type().equals("citext");
	}

	@Override
	public List<Record> scan(Column column, Connection connection) throws SQLException {
		
		LOGGER.log(Level.FINE, "In CtrlZ scanner :: {0}", column.name());
		/*
		 * SQL STATEMENT --> 
		 * SELECT ctid 
		 * FROM <table> 
		 * WHERE <column> ILIKE U&'%\001A%'
		 * */
		
		StringJoiner stringJoiner = new StringJoiner(" ");
		// ILIKE with surrounding % wildcards matches the character at any position in the value.
		// For example, 'ab' followed by U+001A and then 'c' matches.
		stringJoiner.add("SELECT")
					.add("ctid")
					.add("FROM")
					.add(resolveTableName(column.tableName()))
					.add("WHERE")
					.add(resolveColumnName(column.name()))
					.add("ILIKE")
					.add("U&'%\\001A%'");
					
				
		String sql = stringJoiner.toString();
		
		try (Stream<Record> recordStream = Records.sql(sql).connection(connection).forcePlainExecution(true).stream()) {
			List<Record> records = recordStream.collect(RecordCollectors.toReadOnlyList());
			
			// Null, rather than an empty list, signals that there is nothing to fix.
			return (records.isEmpty())? null : records; 
			
		} catch (Exception e) {
			
			LOGGER.log(Level.SEVERE, "Exception occurred while checking for ctrlz characters in column :: {0} :: with error message :: {1}"
					, new Object[]{column.tableName()+"."+column.name(),e});
			
			// The failure is returned as data instead of thrown. Callers must therefore check for
			// the EXCEPTION column before treating the records as ctids.
			Meta meta = Meta.of("CHAR", 1);
			List<Meta> metas = Collections.singletonList(meta);
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			
			return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(e.getMessage())));
		}
	}
}
