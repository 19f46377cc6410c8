package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Utilities for CSV web service endpoints that allow retrieving data as CSV files. */
public class CsvServiceUtils {

	/** CSV file extension. */
	public static final String CSV_FILE_EXTENSION = "csv";

	/**
	 * Runs the given CSV writing callback to generate an {@link HttpResult} with a CSV string. The given CSV file name
	 * will be used for the download, and its extension will be set automatically.
	 */
	public static HttpResult createCsvHttpResult(String csvFileName,
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		// The file name is passed without the extension, because the download header appends the
		// CSV extension.
		return new HttpResult(EMimeType.CSV, createCsvString(csvWritingCallback),
				HttpResult.getFileDownloadHeader(csvFileName, CSV_FILE_EXTENSION));
	}

	/**
	 * Runs the given CSV writing callback to generate a CSV string using {@link CsvListWriter} with
	 * {@link CsvPreference#EXCEL_NORTH_EUROPE_PREFERENCE}.
	 */
	public static String createCsvString(
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		try (StringWriter stringWriter = new StringWriter()) {
			// The CSV writer must be closed before the string is read, so that buffered rows reach
			// the string writer.
			try (CsvListWriter csvWriter = new CsvListWriter(stringWriter,
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
				// A storage exception from the callback propagates unchanged. Only I/O exceptions
				// become a server error.
				csvWritingCallback.accept(csvWriter);
			}
			return stringWriter.toString();
		} catch (IOException exception) {
			// An I/O failure is reported as an internal server error, not as a checked exception.
			throw new InternalServerErrorException("Error creating CSV string.", exception);
		}
	}
}
