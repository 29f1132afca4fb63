/*
 * Reacts to B-tree corruption records by rebuilding the affected index. For each record it reads
 * the index name, message and hint. When the hint asks for REINDEX, or the message matches one of
 * two known corruption texts, it runs REINDEX INDEX on that index, adding CONCURRENTLY when the
 * server's major version allows it.
 */
package com.zoho.postgres.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.table.TableHandler;
import com.zoho.mickey.ds.Record;
import com.zoho.postgres.scanner.ScannerUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @see com.zoho.db.scanner.table.TableHandler
 * 
 * This is a handler for {@link BTreeIndexScanner}.
 *
 */
public class BTreeIndexHandler implements TableHandler {
	
	private static final Logger LOGGER = Logger.getLogger(BTreeIndexHandler.class.getName());
	/**
	 * Set once per handler instance inside handle from the server's major version; stays false
	 * when no version can be read.
	 */
	private boolean useConcurrently = false;
	private boolean isInitialized = false;

	/**
     * {@inheritDoc}
     * 
     * @see BTreeIndexScanner#isApplicable(Table)
     */
    @Override
    public boolean isApplicable(Table table) {
    		return true;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void handle(Table table, List<Record> data, Connection connection) {
    		// The version lookup runs only on the first call, and isInitialized is set even when
    		// no version was found, so later calls never retry it.
    		if(!isInitialized) {
			Optional<Integer> databaseMajorVersion = ScannerUtil.getDatabaseMajorVersion(connection);
			databaseMajorVersion.ifPresent(majorVersion -> useConcurrently = ScannerUtil.isConcurrentlyAvailable(majorVersion));
    			isInitialized = true;
    		}
    		
    		data.forEach(record->{
    			// Corruption flag, index name, message, detail, hint
    			String idxName = record.getString(2);
    			String message = record.getString(3);
    			String hint = record.getString(5);
    			if((hint != null && hint.contains("REINDEX")) || (message != null && (message.contains("contains unexpected zero page") 
    					|| message.contains("cross page item order invariant violated")))) {
    				StringJoiner sqlJoiner = new StringJoiner(" ");
    				sqlJoiner.add("REINDEX");
    				sqlJoiner.add("INDEX");
    				if(useConcurrently) {
    					sqlJoiner.add("CONCURRENTLY");
    				}
    				// With CONCURRENTLY enabled and an index named idx_a, the statement becomes
    				// REINDEX INDEX CONCURRENTLY idx_a.
    				sqlJoiner.add(idxName);
    				try(Statement statement = connection.createStatement()){
    					LOGGER.log(Level.INFO, "Attempting to REINDEX {0}", idxName);
    					boolean reindexStatus =	statement.execute(sqlJoiner.toString());
    					// Statement.execute returns false when the statement produces no result
    					// set, which is how a completed REINDEX reports.
    					if(!reindexStatus) {
    						LOGGER.log(Level.INFO, "REINDEX operation on {0} is successful.", idxName);
    					}
    				}catch(Exception exception) {
    					// A failed rebuild is only logged, so the remaining records are still
    					// processed.
    					LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
    				}
    			}
    		});
    }

   
}
