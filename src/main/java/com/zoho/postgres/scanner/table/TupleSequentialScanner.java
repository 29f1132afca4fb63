package com.zoho.postgres.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the rows of a table one at a time and returns the ctid and error of each row that cannot
 * be read. {@link TupleScanner} hands it the tables in which it found such a row.
 */
public class TupleSequentialScanner implements TableScanner {

	private static final Logger LOGGER = Logger.getLogger(TupleSequentialScanner.class.getName());

	/**
	 * Creates tuple_sequential_scanner(regclass) from TupleSequentialScanner.sql.
	 */
	@Override
	public void prepare(Connection connection) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				this.getClass().getClassLoader().getResourceAsStream("TupleSequentialScanner.sql")));
				Statement statement = connection.createStatement()) {
			statement.execute(reader.lines().collect(Collectors.joining("\n")));
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while loading sql file ", exception);
			throw new RuntimeException(exception);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Returns one record per unreadable row, its ctid then the error, or null when every row can
	 * be read.
	 */
	@Override
	public List<Record> scan(Table table, Connection connection) throws SQLException {
		String sql = "select * from tuple_sequential_scanner(?)";
		try (Stream<Record> recordStream = Records.sql(sql, resolveTableName(table.name()))
				.connection(connection).forcePlainExecution(true).stream()) {
			List<Record> records = recordStream.collect(RecordCollectors.toReadOnlyList());
			return records.isEmpty() ? null : records;
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while scanning rows sequentially over table :: {0} with exception :: {1}",
					new Object[] {table.name(), exception });
			Meta meta = Meta.of("CHAR", 1);
			List<Meta> metas = Collections.singletonList(meta);
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Drops the function tuple_sequential_scanner(regclass)
	 */
	@Override
	public void abort(Connection connection) {
		try (Statement statement = connection.createStatement()) {
			statement.execute("DROP FUNCTION IF EXISTS tuple_sequential_scanner(regclass)");
		} catch (SQLException exception) {
			throw new RuntimeException(exception);
		}
	}
}
