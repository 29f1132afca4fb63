/*
 * Checks a table's primary key, unique keys and indexes for B-tree corruption through the amcheck
 * extension. prepare must run first: it confirms amcheck is installed and the current user may
 * execute bt_index_check, then runs the btree_check.sql resource so that check_bt_index_corruption
 * can be called. The outcome is kept in isApplicable, which isApplicable, scan and abort all read.
 * scan calls scanItems once per named relation and gathers the rows flagged as corrupted, and
 * abort drops the helper function.
 */
package com.zoho.postgres.scanner.table;

import com.zoho.database.model.PrimaryKey;
import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.TableScanner;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordCollectors;
import com.zoho.mickey.ds.Records;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * @see TableScanner
 * 
 * <p>
 * Scans for corrupted indexes in the table
 * </p>
 * 
 *
 */
public class BTreeIndexScanner implements TableScanner {
	private static final Logger LOGGER = Logger.getLogger(BTreeIndexScanner.class.getName());
	/**
	 * False until prepare succeeds, so scan on an unprepared instance returns an empty list and
	 * abort does nothing.
	 */
	private boolean isApplicable = false;
	

	/**
     * {@inheritDoc}
     * 
     */
	@Override
	public void prepare(Connection connection) {
		LOGGER.log(Level.FINEST,"Preparing {0}",BTreeIndexScanner.class.getName());
		isApplicable = isAmcheckAvailable(connection);
		
		if(!isApplicable) {
			LOGGER.log(Level.SEVERE, "amcheck extension is not available. BTreeIndexScanner will be skipped");
			return;
		}
		
		 // Checked only after amcheck is found, because has_function_privilege fails for a
		 // function that does not exist.
		 isApplicable = hasExecutePrivilege(connection);
		 if(!isApplicable) {
			    LOGGER.log(Level.SEVERE, "Current user does not have execute privilege on amcheck method");
				return;
		 }
		 
		 try(InputStream fileStream = this.getClass().getClassLoader().getResourceAsStream("btree_check.sql")){
			 	if(Objects.nonNull(fileStream)) {
		    		try(BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream))){
			    		StringBuilder sqlBuilder = new StringBuilder();
						String line;
						// The whole script is sent as one statement, with lines rejoined by
						// newlines so its line breaks are kept.
						while ((line = reader.readLine()) != null) {
						    sqlBuilder.append(line).append("\n");
						}
						try(Statement statement = connection.createStatement()){
							statement.execute(sqlBuilder.toString());
						}
		    		}
	    		}else {
	    			 LOGGER.log(Level.SEVERE, "Could not obtain resource btree_check.sql");
	    			 // Without the script there is no function to call, so the scanner disables
	    			 // itself; a read or execution error below does the same.
	    			 isApplicable = false;
	    		}
		 }catch (Exception exception) {
			 LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
			 isApplicable = false;
		 }
		 
	}
	
	/**
     * {@inheritDoc}
     * 
     */
	@Override
	public boolean isApplicable(Table table) {
		return isApplicable;
	}
	
	/**
     * {@inheritDoc}
     * 
     */
	@Override
	public List<Record> scan(Table table, Connection connection) throws SQLException {
		// A non-applicable scanner returns an empty list, while an applicable scan with no
		// corrupted index returns null, so callers can tell the two cases apart.
		if(!isApplicable) {
			return Collections.emptyList();
		}
		LOGGER.log(Level.FINEST, "{0} scanning indexes in table :: {1}", new Object[] {BTreeIndexScanner.class.getName(),table.name()});
		Optional<PrimaryKey> primaryKey = table.primaryKey();
		List<Record> recordList = new ArrayList<>();
		if(primaryKey.isPresent()) {
			Record record = scanItems(primaryKey.get().name(), connection);
			if(record != null) {
				recordList.add(record);
			}
		}
		// Unique keys and then indexes are checked after the primary key, so results keep that
		// order; clean relations yield null and are dropped.
		table.uniqueKeys().stream().map(uk-> scanItems(uk.name(), connection)).filter(Objects::nonNull).forEach(recordList::add);
		table.indexes().stream().map(idx -> scanItems(idx.name(), connection)).filter(Objects::nonNull).forEach(recordList::add);
		if(recordList.isEmpty()) {
			return null;
		}
		return recordList;
	}
	
	private Record scanItems(String relName, Connection connection) {
		LOGGER.log(Level.FINEST, "{0} is scanning the index {1}", new Object[] {BTreeIndexScanner.class.getName(),relName});
		// The function returns untyped records, so PostgreSQL needs this column definition list;
		// its five columns are read below by 1-based position.
		String idxCheckSQL = "SELECT * from check_bt_index_corruption(?) as (is_corrupted BOOLEAN, index_name regclass, message TEXT, detail TEXT , hint TEXT)";
		// A key or index without a name is skipped before any query runs.
		if(relName == null)
			return null;
		
		
		try(Stream<Record> recordStream = Records.sql(idxCheckSQL,resolveRelationName(relName)).connection(connection).forcePlainExecution(true).stream()){
			List<Record> corruptionRecords = recordStream.collect(RecordCollectors.toReadOnlyList());
			if(corruptionRecords.isEmpty())
				return null;
			// Only the first row matters, and it is returned only when its is_corrupted column is
			// true; otherwise the method falls through to null.
			Record record =corruptionRecords.get(0);
			if(record.getAsBoolean(1)) {
				LOGGER.log(Level.INFO,"{0} is corrupted. Message: {1}  DETAIL: {2}  HINT: {3}", new Object[] {
						record.getString(2),
						record.getString(3),
						record.getString(4),
						record.getString(5)
				});
				return record;
			}
		}catch(Exception exception) {
			// An error for one relation becomes an EXCEPTION record in the result instead of
			// stopping the scan of the others.
			LOGGER.log(Level.SEVERE, "Exception occurred while scanning indexes of table :: {0} with exception :: {1}", new Object[] {relName,exception});
			Meta meta = Meta.of("CHAR", 1);
			List<Meta> metas = Collections.singletonList(meta);
			List<String> columnNames = Collections.singletonList("EXCEPTION");
			return Record.from(metas, columnNames,Collections.singletonList(exception.getMessage()));
		}
		return null;
	}
	
	/**
     * {@inheritDoc}
     * 
     * Drops the function created in this scanner
     * for Amcheck tasks
     * 
     */
	@Override
	public void abort(Connection connection) {
		// The drop runs only when prepare got far enough to create the function; a failed drop is
		// rethrown unchecked.
		if(this.isApplicable) {
			try(Statement statement = connection.createStatement()){
				statement.execute("DROP FUNCTION IF EXISTS check_bt_index_corruption(regclass)");
			}catch (SQLException exception) {
				LOGGER.log(Level.INFO, "Exception occurred while dropping function check_bt_index_corruption(regclass)");
				throw new RuntimeException(exception);
			}
		}		
	}
	
	private boolean isAmcheckAvailable(Connection connection) {
		try(Stream<Record> recordStream = Records.sql("SELECT 1 FROM pg_extension where extname='amcheck'").connection(connection).forcePlainExecution(true).stream()){
			Record record = recordStream.findFirst().orElse(null);
			if(record == null || record.getInt(1) != 1) {
				return false;
			}
		}
		return true;
	}
	
	private boolean hasExecutePrivilege(Connection connection) {
		try {
			// The privilege is checked for the user named in the JDBC connection metadata, and any
			// error or empty result counts as no privilege.
			String userName = connection.getMetaData().getUserName();
			String sql = "SELECT has_function_privilege(?,'bt_index_check(regclass)','EXECUTE')";
			try(Stream<Record> recordStream = Records.sql(sql, userName).connection(connection).forcePlainExecution(true).stream()){
				Optional<Record> result = recordStream.findFirst();
				if(result.isPresent()) {
					Record record = result.get();
					return record.getAsBoolean(1);
				}
			}
		}catch (Exception exception) {
			LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
		}		
		return false;
	}
}
