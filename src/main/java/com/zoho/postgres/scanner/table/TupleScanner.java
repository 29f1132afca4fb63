/*
 * Detects row-level corruption in a table through a database function, tuple_scanner, which
 * prepare installs from the TupleScanner.sql resource and abort drops. scan first runs that
 * function once for the whole table. Only when the function reports corruption does scan hand the
 * table to a freshly prepared TupleSequentialScanner and return that scanner's result. prepare and
 * abort both also call abort on a new TupleSequentialScanner.
 */
package com.zoho.postgres.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class TupleScanner implements TableScanner {


	private static final Logger LOGGER = Logger.getLogger(TupleScanner.class.getName());

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepare(Connection connection) {
		try {
			String sql = "";
			String sqlFileName = "TupleScanner.sql";
			try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(sqlFileName);
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line is prefixed with a newline, so the script starts with an empty
					// line and keeps its line breaks.
					sql += "\n" + line;
				}
			}
			try (Statement statement = connection.createStatement()) {
				statement.execute(sql);
			}
			TupleSequentialScanner tupleSequentialScanner = new TupleSequentialScanner();
			tupleSequentialScanner.abort(connection);
		} catch (Exception exception) {
			// Any failure, including reading the resource or running the script, is logged and
			// rethrown as a RuntimeException.
			LOGGER.log(Level.SEVERE, "Exception occurred while loading sql file ", exception);
			throw new RuntimeException(exception);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Record> scan(Table table, Connection connection) throws SQLException {
		String tupleScannerSQL = "select * from tuple_scanner(?)";
		String corruption = null;
		try (Stream<Record> recordStream = Records.sql(tupleScannerSQL, resolveTableName(table.name()))
				.connection(connection).forcePlainExecution(true).stream()) {
			Record record = recordStream.findFirst().orElse(null);
			// Only the first column of the first row is read; a null value, or no row at all,
			// means the table has no corruption.
			if (record != null) {
				corruption = record.getString(1);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception occurred while scanning rows over table :: {0} with exception :: {1}",
					new Object[] {table.name(), exception });
			Meta meta = Meta.of("CHAR", 1);
			List<Meta> metas = Collections.singletonList(meta);
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			// A failure of the function call is returned as a one-column EXCEPTION record rather
			// than thrown.
			return Collections.singletonList(Record.from(metas, columnNames, Collections.singletonList(exception.getMessage())));
		}
		if (Objects.isNull(corruption)) {
			return null;
		} else {
			LOGGER.log(Level.SEVERE, "Table :: {0} :: has :: {1} :: corruption",new Object[] {table.name(),corruption});
			LOGGER.log(Level.INFO,"Going to get corrupted rows in table :: {0}",table.name());
			// This delegation sits outside the try block, so exceptions from
			// TupleSequentialScanner reach the caller.
			TupleSequentialScanner tupleSequentialScanner = new TupleSequentialScanner();
			tupleSequentialScanner.prepare(connection);
			tupleSequentialScanner.isApplicable(table);
			return tupleSequentialScanner.scan(table, connection);
		}
	}
	/**
	 * {@inheritDoc}
	 *
	 * Drops previously created function
	 * tuple_scanner(regclass)
	 */
	@Override
	public void abort(Connection connection) {
		try (Statement statement = connection.createStatement()) {
			statement.execute("DROP FUNCTION IF EXISTS tuple_scanner(regclass)");
		} catch (SQLException exception) {
			// If the drop fails, the exception is rethrown before TupleSequentialScanner.abort
			// runs.
			throw new RuntimeException(exception);
		}
		TupleSequentialScanner tupleSequentialScanner = new TupleSequentialScanner();
		tupleSequentialScanner.abort(connection);		
	}

	
}
