/*
 * Tests BTreeIndexScanner, its handler and TupleScanner by damaging an index or the catalog on a
 * live server, then checking what a scan returns and what a repair changes. Writing the index file
 * directly means the server's data directory must be writable from the test's own machine. The
 * amcheck extension must already be installed in public. One test drops it and recreates it
 * afterwards. Each scanner is prepared before its scans, and two tests check that abort leaves no
 * scanner function behind in pg_proc.
 */
package com.zoho.postgres.scanner.table;

import com.zoho.database.model.Index;
import com.zoho.database.model.Table;
import com.zoho.mickey.ds.Record;
import com.zoho.postgres.scanner.DatabaseTest;
import org.junit.Test;

import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TableScannersTest extends DatabaseTest {

	/**
	 * Builds a table model with no primary or unique key and a single index.
	 */
	private static Table tableWithIndex(String tableName, String indexName) {
		return new Table(tableName, null, Collections.emptyList(), Collections.singletonList(new Index(indexName)));
	}

	@Test
	public void zeroedIndexPageIsFoundAndReindexed() throws Exception {
		// CREATE INDEX writes its pages past the shared buffers, so the zeroed page is read back.
		execute("CREATE TABLE items (id int)", "INSERT INTO items SELECT generate_series(1, 10)",
				"CREATE UNIQUE INDEX items_id ON items (id)");
		// Gives the index file's absolute path as the server sees it, so the file can be opened
		// only when the test shares the server's filesystem.
		String path = query("SELECT current_setting('data_directory') || '/' || pg_relation_filepath('items_id')");
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			// With PostgreSQL's default 8192-byte pages, offset 8192 is page 1, just after the
			// metapage, and the write zeroes that whole page.
			file.seek(8192);
			file.write(new byte[8192]);
		}
		Table items = tableWithIndex("items", "items_id");
		BTreeIndexScanner scanner = new BTreeIndexScanner();
		scanner.prepare(connection);

		List<Record> found = scanner.scan(items, connection);
		assertEquals(1, found.size());
		assertTrue(found.get(0).getAsBoolean(1));
		// A finding carries the index name in column 2 and the advice to REINDEX in column 5.
		assertEquals("items_id", found.get(0).getString(2));
		assertEquals("Please REINDEX it.", found.get(0).getString(5));

		new BTreeIndexHandler().handle(items, found, connection);
		// After the handler rebuilt the index, a fresh scan finds nothing and returns null.
		assertNull(scanner.scan(items, connection));
		scanner.abort(connection);
		assertEquals("0", query("SELECT count(*) FROM pg_proc WHERE proname = 'check_bt_index_corruption'"));
	}

	@Test
	public void orderViolationIsFoundAndNotReindexed() throws Exception {
		// The index is built while flip_cmp sorts ascending; flip_cmp is then redefined to compare
		// in reverse, so the stored order breaks the operator class without any file being
		// touched.
		execute("CREATE FUNCTION flip_cmp(int, int) RETURNS int AS 'SELECT btint4cmp($1, $2)' LANGUAGE sql IMMUTABLE",
				"CREATE OPERATOR CLASS flip_ops FOR TYPE int USING btree AS OPERATOR 1 <, OPERATOR 2 <=,"
						+ " OPERATOR 3 =, OPERATOR 4 >=, OPERATOR 5 >, FUNCTION 1 flip_cmp(int, int)",
				"CREATE TABLE ranks (id int)", "INSERT INTO ranks SELECT generate_series(1, 10)",
				"CREATE INDEX ranks_id ON ranks (id flip_ops)",
				"CREATE OR REPLACE FUNCTION flip_cmp(int, int) RETURNS int AS 'SELECT btint4cmp($2, $1)' LANGUAGE sql IMMUTABLE");
		Table ranks = tableWithIndex("ranks", "ranks_id");
		BTreeIndexScanner scanner = new BTreeIndexScanner();
		scanner.prepare(connection);

		List<Record> found = scanner.scan(ranks, connection);
		assertTrue(found.get(0).getString(3).startsWith("item order invariant violated"));
		new BTreeIndexHandler().handle(ranks, found, connection);
		// The handler left this finding alone, so the second scan still reports the order
		// violation.
		assertEquals(1, scanner.scan(ranks, connection).size());
		scanner.abort(connection);
	}

	@Test
	public void btreeIndexScannerIsSkippedWithoutAmcheck() throws Exception {
		// Without amcheck the scanner returns an empty list instead of null or an error.
		execute("CREATE TABLE items (id int PRIMARY KEY)", "DROP EXTENSION amcheck");
		try {
			BTreeIndexScanner scanner = new BTreeIndexScanner();
			scanner.prepare(connection);
			assertEquals(Collections.emptyList(), scanner.scan(tableWithIndex("items", "items_pkey"), connection));
		} finally {
			// Recreating the extension in finally keeps later tests from failing on its absence.
			execute("CREATE EXTENSION amcheck SCHEMA public");
		}
	}

	@Test
	public void tupleScannerListsRowsThatCannotBeRead() throws Exception {
		execute("CREATE TYPE mood AS ENUM ('happy', 'sad')", "CREATE TABLE feelings (id int, mood mood)",
				"INSERT INTO feelings VALUES (1, 'happy'), (2, 'sad'), (3, 'happy')");
		Table feelings = tableWithIndex("feelings", null);
		TupleScanner scanner = new TupleScanner();
		scanner.prepare(connection);
		// All rows can be read, so the scan returns null.
		assertNull(scanner.scan(feelings, connection));

		// Deleting the label from the catalog leaves row 2 storing an enum value with no label, so
		// reading that row fails; this needs superuser rights.
		execute("DELETE FROM pg_enum WHERE enumtypid = 'mood'::regtype AND enumlabel = 'sad'");
		List<Record> found = scanner.scan(feelings, connection);
		assertEquals(1, found.size());
		assertEquals("(0,2)", found.get(0).getString(1));
		// Column 1 holds the ctid of the unreadable row and column 2 the error text.
		assertTrue(found.get(0).getString(2).startsWith("invalid internal value for enum"));
		scanner.abort(connection);
		// The pattern matches tuple_sequential_scanner and any other function named tuple…scanner,
		// so a count of 0 shows that abort removed them all.
		assertEquals("0", query("SELECT count(*) FROM pg_proc WHERE proname LIKE 'tuple%scanner'"));
	}
}
