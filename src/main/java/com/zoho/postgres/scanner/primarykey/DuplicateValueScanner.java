/*
 * Finds rows of a table that share the same primary-key values by joining the table to itself on
 * every key column and keeping only pairs where the left row's ctid is lower. The scan returns the
 * left rows' ctids as read-only records. It returns null when the key has no columns, and a single
 * EXCEPTION record when the query fails.
 */
package com.zoho.postgres.scanner.primarykey;

import com.zoho.database.model.PrimaryKey;
import com.zoho.db.scanner.primarykey.PrimaryKeyScanner;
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

public class DuplicateValueScanner implements PrimaryKeyScanner {
	
	
	private static final Logger LOGGER = Logger.getLogger(DuplicateValueScanner.class.getName());
	
	/**
     * {@inheritDoc}
     */
	@Override
	public List<Record> scan(PrimaryKey primaryKey, Connection connection) throws SQLException {
		LOGGER.log(Level.FINE, "In DuplicateValueScanner :: {0}", primaryKey.name());
		StringJoiner pkColumn = new StringJoiner(" and ");
		for (String column : primaryKey.pkColumnNames()) {
			// Each key column becomes one equality term, with names passed through
			// resolveColumnName; a key on (x, y) yields a.x = b.x and a.y = b.y.
			pkColumn.add("a." + resolveColumnName(column) + " = b." + resolveColumnName(column));
		}

		if (pkColumn.length() == 0) {
			return null;
		}

		String tableName = resolveTableName(primaryKey.tableName());
		StringJoiner stringJoiner = new StringJoiner(" ");
		// The ctid comparison drops self-matches and keeps each pair once; three rows sharing a
		// key at ctids c1 < c2 < c3 return c1 twice and c2 once.
		stringJoiner.add("SELECT").add("a.ctid").add("FROM").add(tableName).add("a").add("INNER JOIN").add(tableName)
				.add("b").add("on").add(pkColumn.toString()).add("and a.ctid < b.ctid order by a.ctid");
		String sql = stringJoiner.toString();
		LOGGER.log(Level.FINE, "Executing the following query to get duplicate values in primary key with columns :: {0} :: QUERY :: {1}",
				new String[] {pkColumn.toString(),sql});
		try (Stream<Record> recordStream = Records.sql(sql).connection(connection).forcePlainExecution(true).stream()) {
			return recordStream.collect(RecordCollectors.toReadOnlyList());
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while scanning duplicate rows over Primary Key :: {0} :: of table :: {1} :: with exception :: {2}",
					new Object[] {primaryKey.name(),tableName,exception});
			Meta meta = Meta.of("CHAR", 1);
			List<Meta> metas = Collections.singletonList(meta);
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			return Collections.singletonList(Record.from(metas, columnNames,Collections.singletonList(exception.getMessage())));
		}
		
	}	
		

}
