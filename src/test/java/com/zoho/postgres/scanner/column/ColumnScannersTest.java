/*
 * Tests the column scanners, their handlers and the duplicate-value scanner against tables built
 * in the fresh schema that DatabaseTest gives each test. Each test inserts rows with a known
 * defect and checks that the first value of a finding is the bad row's ctid. Where a handler
 * exists, it runs the handler on the findings and queries the table to confirm the repair. The
 * last test checks that an error record, returned in place of findings, passes through both
 * handlers without their logging anything.
 */
package com.zoho.postgres.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.database.model.PrimaryKey;
import com.zoho.mickey.ds.Record;
import com.zoho.postgres.scanner.DatabaseTest;
import com.zoho.postgres.scanner.primarykey.DuplicateValueScanner;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ColumnScannersTest extends DatabaseTest {

	@Test
	public void notNullScannerFindsNullsThatTheHandlerDeletes() throws Exception {
		execute("CREATE TABLE people (id int, name text)", "INSERT INTO people VALUES (1, 'ann'), (2, NULL), (3, 'bob')");
		// The model marks the column not nullable even though the SQL column accepts NULL, which
		// is the mismatch the scanner looks for.
		Column name = new Column("name", "people", "text", false);

		List<Record> found = new NotNullScanner().scan(name, connection);
		assertEquals(1, found.size());
		// Rows inserted in order into a new table take items 1 to 3 on page 0, so the NULL row, id
		// 2, has ctid (0,2).
		assertEquals("(0,2)", found.get(0).getString(1));

		new NotNullHandler().handle(name, found, connection);
		// The handler deleted the row with the NULL name and kept the other two rows.
		assertEquals("1,3", query("SELECT string_agg(id::text, ',' ORDER BY id) FROM people"));
		// A scan that finds nothing returns null, not an empty list.
		assertNull(new NotNullScanner().scan(new Column("name", "people", "text", true), connection));
	}

	@Test
	public void ctrlZScannerFindsTheCharacterThatTheHandlerRemoves() throws Exception {
		// chr(26) is the Ctrl-Z character; the citext column needs the citext extension in the
		// test database.
		execute("CREATE TABLE notes (id int, body citext)",
				"INSERT INTO notes VALUES (1, 'plain'), (2, 'end' || chr(26) || 'ed')");
		Column body = new Column("body", "notes", "citext", true);

		List<Record> found = new CtrlZScanner().scan(body, connection);
		assertEquals(1, found.size());
		assertEquals("(0,2)", found.get(0).getString(1));

		new CtrlZHandler().handle(body, found, connection);
		// Removing the character joins 'end' and 'ed' into 'ended'.
		assertEquals("plain,ended", query("SELECT string_agg(body::text, ',' ORDER BY id) FROM notes"));
	}

	@Test
	public void duplicateValueScannerListsRepeatedKeys() throws Exception {
		// Only (1, 1) repeats, so one finding is expected, and its ctid (0,1) is the first copy's.
		execute("CREATE TABLE orders (region int, num int)",
				"INSERT INTO orders VALUES (1, 1), (1, 2), (1, 1), (2, 1)");
		// The table has no real key constraint, since the duplicates could not be inserted
		// otherwise; the model only names the columns to check.
		PrimaryKey key = new PrimaryKey("orders_pkey", "orders", Arrays.asList("region", "num"));

		List<Record> found = new DuplicateValueScanner().scan(key, connection);
		assertEquals(1, found.size());
		assertEquals("(0,1)", found.get(0).getString(1));
	}

	@Test
	public void scanOfMissingTableGivesExceptionRecordThatHandlersIgnore() throws Exception {
		// The table does not exist, so the scan fails inside and returns a one-column EXCEPTION
		// record instead of throwing.
		Column missing = new Column("body", "no_such_table", "citext", false);
		List<Record> found = new CtrlZScanner().scan(missing, connection);
		assertEquals(Arrays.asList("EXCEPTION"), found.get(0).columnNames());

		List<LogRecord> logged = new ArrayList<>();
		Handler recorder = new Handler() {
			public void publish(LogRecord record) { logged.add(record); }
			public void flush() {}
			public void close() {}
		};
		// The root logger receives records from every logger that passes them to its parent, so
		// the recorder sees whatever the handlers log.
		Logger logger = Logger.getLogger("");
		logger.addHandler(recorder);
		try {
			new CtrlZHandler().handle(missing, found, connection);
			new NotNullHandler().handle(missing, found, connection);
		} finally {
			// Removing the recorder in finally keeps it from collecting log records in later
			// tests.
			logger.removeHandler(recorder);
		}
		// No record at INFO or above means that both handlers treated the EXCEPTION record as
		// nothing to act on.
		assertEquals(0, logged.stream().filter(record -> record.getLevel().intValue() >= Level.INFO.intValue()).count());
	}
}
