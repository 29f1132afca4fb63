/*
 * Finds the rows of a NOT NULL column that still hold NULL and returns their ctids. NotNullHandler
 * then deletes those rows. The results follow the same convention as the Ctrl-Z scan: null when
 * there are none, a read-only list of ctid records otherwise, or one EXCEPTION record carrying the
 * message when the query fails.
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

/**
 * The scanner to scan for NULLS over a non nullable column <br>
 * The scanner queries for null values over the column and fetches the ctids<br>
 */
public class NotNullScanner implements ColumnScanner {
	
	private static final Logger LOGGER = Logger.getLogger(NotNullScanner.class.getName());

	@Override
	public boolean isApplicable(Column column) {
		return !column.isNullable();
	}

	@Override
	public List<Record> scan(Column column, Connection connection) throws SQLException {
		
		// Repeats the isApplicable test, so a direct call on a nullable column returns null
		// without running a query.
		if(column.isNullable()) {
			return null;
		}
		
		StringJoiner stringJoiner = new StringJoiner(" ");
		// IS NULL is required because a comparison such as = NULL never matches any row in SQL.
		stringJoiner.add("SELECT")
					.add("ctid")
					.add("FROM")
					.add(resolveTableName(column.tableName()))
					.add("WHERE")
					.add(resolveColumnName(column.name()))
					.add("IS NULL");
		
		
		
		String sql = stringJoiner.toString();
		
		try (Stream<Record> recordStream = Records.sql(sql).connection(connection).forcePlainExecution(true).stream()) {
			List<Record> records = recordStream.collect(RecordCollectors.toReadOnlyList());
			
			// An empty result becomes null, so a clean column yields no list at all.
			return (records.isEmpty())? null : records; 
			
		} catch (Exception e) {
			
			LOGGER.log(Level.SEVERE, "Exception occurred while checking for NULLs over non-nullable column :: {0} :: with error :: {1}"
					, new Object[]{column.tableName()+"."+column.name(),e});
			
			// The query error is wrapped in a one-column record named EXCEPTION instead of being
			// rethrown. As a result, failures of the query itself never surface as the declared
			// SQLException.
			Meta meta = Meta.of("CHAR", 1);
			List<Meta> metas = Collections.singletonList(meta);
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			
			return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(e.getMessage())));
		}
		
	}

}
