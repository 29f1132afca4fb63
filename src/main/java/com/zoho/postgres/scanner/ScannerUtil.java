/*
 * Reads the server version of a PostgreSQL connection and reduces it to its leading integer. It
 * also tests a major version against a fixed threshold. Callers receive an empty Optional, never
 * an exception, when the version cannot be read or parsed.
 */
package com.zoho.postgres.scanner;

import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class ScannerUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ScannerUtil.class.getName());
	
	/**
	 * True only for 12 and above: 11 gives false, 12 gives true.
	 */
	public static boolean isConcurrentlyAvailable(int majorVersion) {
		return majorVersion > 11;
	}
	
	public static Optional<Integer> getDatabaseMajorVersion(Connection connection) {
		
		// The first column of the single row holds text such as "14.5". Splitting on dots gives
		// ["14", "5"], and the code parses 14.
		try (Stream<Record> recordStream = Records.sql("SHOW server_version").connection(connection).forcePlainExecution(true).stream()) {
			Optional<Record> record = recordStream.findFirst();
			if (!record.isPresent()) {
				return Optional.empty();
			}
		
			String version = record.get().getString(1);
			if (version == null ||  version.isEmpty()) {
				return Optional.empty();
			}
			
			String[] versionSplit = version.split("\\.");
			if (versionSplit.length < 1) {
				return Optional.empty();
			}
			
			String majorVersion = versionSplit[0];
			// A non-numeric leading part throws NumberFormatException. The catch below logs it,
			// and the method falls through to return empty.
			int major = Integer.parseInt(majorVersion);
			return Optional.of(major);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
		return Optional.empty();
	}
}
