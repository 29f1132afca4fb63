/*
 * Loads the tables of the connection's current schema from JDBC metadata into Column, Table,
 * PrimaryKey and Index models, then runs three passes over them and prints every finding. The
 * column scanners go over each column, the duplicate-value scanner goes over each primary key, and
 * each table scanner is prepared once, run over all tables, then aborted. Handlers are paired with
 * scanners by array position. A handler acts only under --repair, and only when datavalidToHandle
 * and its own isApplicable both accept the finding.
 */
package com.zoho.postgres.scanner.example;

import com.zoho.database.model.Column;
import com.zoho.database.model.Index;
import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.db.scanner.column.ColumnHandler;
import com.zoho.db.scanner.column.ColumnScanner;
import com.zoho.db.scanner.table.TableHandler;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.mickey.ds.Record;
import com.zoho.postgres.scanner.column.CtrlZHandler;
import com.zoho.postgres.scanner.column.CtrlZScanner;
import com.zoho.postgres.scanner.column.NotNullHandler;
import com.zoho.postgres.scanner.column.NotNullScanner;
import com.zoho.postgres.scanner.primarykey.DuplicateValueScanner;
import com.zoho.postgres.scanner.table.BTreeIndexHandler;
import com.zoho.postgres.scanner.table.BTreeIndexScanner;
import com.zoho.postgres.scanner.table.TupleScanner;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Does the scanning host's part: reads the tables of the connection's current schema from JDBC
 * metadata, runs every scanner over them and prints what each found; with --repair, hands what was
 * found to the scanner's handler.
 * Usage: ScanDatabase jdbc-url [--repair]
 */
public class ScanDatabase {

	public static void main(String[] args) throws SQLException {
		// The JDBC URL must be the first argument; repair is on only when the second argument is
		// exactly --repair, and anything else there is ignored.
		boolean repair = args.length > 1 && args[1].equals("--repair");
		try (Connection connection = DriverManager.getConnection(args[0])) {
			DatabaseMetaData metaData = connection.getMetaData();
			String schema = connection.getSchema();
			List<Table> tables = new ArrayList<>();
			List<Column> columns = new ArrayList<>();
			// The "%" pattern matches every table name in the schema, and the type filter leaves
			// out views and other relation kinds.
			try (ResultSet tableRows = metaData.getTables(null, schema, "%", new String[] {"TABLE"})) {
				while (tableRows.next()) {
					String tableName = tableRows.getString("TABLE_NAME");
					try (ResultSet columnRows = metaData.getColumns(null, schema, tableName, "%")) {
						while (columnRows.next()) {
							// A column counts as nullable unless the driver reports columnNoNulls,
							// so columnNullableUnknown is treated as nullable.
							columns.add(new Column(columnRows.getString("COLUMN_NAME"), tableName, columnRows.getString("TYPE_NAME"),
									columnRows.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
						}
					}
					String pkName = null;
					// Keying on KEY_SEQ puts the key columns in key order whatever order the rows
					// arrive in; for example, rows (2, num) and (1, region) give [region, num].
					TreeMap<Short, String> pkColumns = new TreeMap<>();
					try (ResultSet pkRows = metaData.getPrimaryKeys(null, schema, tableName)) {
						while (pkRows.next()) {
							pkColumns.put(pkRows.getShort("KEY_SEQ"), pkRows.getString("COLUMN_NAME"));
							// Every row of one key carries the same PK_NAME, so pkName stays null
							// only when the table has no primary key, and then no PrimaryKey is
							// built.
							pkName = pkRows.getString("PK_NAME");
						}
					}
					PrimaryKey primaryKey = pkName == null ? null : new PrimaryKey(pkName, tableName, new ArrayList<>(pkColumns.values()));
					// getIndexInfo returns one row per index column, so keying by name collapses a
					// multi-column index into one entry and sorts the names.
					TreeMap<String, Boolean> indexUniqueness = new TreeMap<>();
					try (ResultSet indexRows = metaData.getIndexInfo(null, schema, tableName, false, false)) {
						while (indexRows.next()) {
							indexUniqueness.put(indexRows.getString("INDEX_NAME"), !indexRows.getBoolean("NON_UNIQUE"));
						}
					}
					if (primaryKey != null) {
						// In PostgreSQL the primary key's backing index has the constraint's name,
						// so removing it keeps the key from being listed again as a unique key.
						indexUniqueness.remove(primaryKey.name());
					}
					List<Index> uniqueKeys = new ArrayList<>();
					List<Index> indexes = new ArrayList<>();
					indexUniqueness.forEach((name, unique) -> (unique ? uniqueKeys : indexes).add(new Index(name)));
					tables.add(new Table(tableName, primaryKey, uniqueKeys, indexes));
				}
			}

			// Handler i handles what scanner i found, so both arrays must be kept in the same
			// order.
			ColumnScanner[] columnScanners = {new NotNullScanner(), new CtrlZScanner()};
			ColumnHandler[] columnHandlers = {new NotNullHandler(), new CtrlZHandler()};
			for (Column column : columns) {
				for (int i = 0; i < columnScanners.length; i++) {
					if (columnScanners[i].isApplicable(column)) {
						List<Record> found = columnScanners[i].scan(column, connection);
						print(columnScanners[i], column.tableName() + "." + column.name(), found);
						// datavalidToHandle is checked first, so a handler never receives null, an
						// empty list or a scanner's one-column EXCEPTION record.
						if (repair && columnHandlers[i].datavalidToHandle(found) && columnHandlers[i].isApplicable(column)) {
							columnHandlers[i].handle(column, found, connection);
						}
					}
				}
			}
			// This scanner has no handler here, so its findings are only printed, even under
			// --repair.
			DuplicateValueScanner duplicateValueScanner = new DuplicateValueScanner();
			for (Table table : tables) {
				if (table.primaryKey().isPresent()) {
					print(duplicateValueScanner, table.primaryKey().get().name(), duplicateValueScanner.scan(table.primaryKey().get(), connection));
				}
			}
			TableScanner[] tableScanners = {new BTreeIndexScanner(), new TupleScanner()};
			// TupleScanner has no handler; its null slot is skipped by the null check before the
			// repair call.
			TableHandler[] tableHandlers = {new BTreeIndexHandler(), null};
			for (int i = 0; i < tableScanners.length; i++) {
				// prepare runs before any table is scanned and abort runs after the last one; the
				// tests show abort dropping the server-side functions the scans call.
				tableScanners[i].prepare(connection);
				for (Table table : tables) {
					if (tableScanners[i].isApplicable(table)) {
						List<Record> found = tableScanners[i].scan(table, connection);
						print(tableScanners[i], table.name(), found);
						if (repair && tableHandlers[i] != null && tableHandlers[i].datavalidToHandle(found) && tableHandlers[i].isApplicable(table)) {
							tableHandlers[i].handle(table, found, connection);
						}
					}
				}
				tableScanners[i].abort(connection);
			}
		}
	}

	/**
	 * Prints one "nothing found" line for a null or empty result, otherwise one line per record,
	 * such as "NotNullScanner on people.name: (0,2)".
	 */
	private static void print(Object scanner, String objectName, List<Record> found) {
		String prefix = scanner.getClass().getSimpleName() + " on " + objectName + ": ";
		if (found == null || found.isEmpty()) {
			System.out.println(prefix + "nothing found");
			return;
		}
		for (Record record : found) {
			StringJoiner values = new StringJoiner(" | ");
			// Record indexes are 1-based, so the loop runs from 1 up to the column count.
			for (int i = 1; i <= record.columnNames().size(); i++) {
				// String.valueOf prints a SQL NULL as the text null instead of failing.
				values.add(String.valueOf(record.getString(i)));
			}
			System.out.println(prefix + values);
		}
	}
}
