package com.melnevo.index.utils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Utility class that encapsulates common CSV write-related functionality used by CSV-based REST services
 */
public class CsvServiceUtils {

	public static final String CSV_FILE_EXTENSION = "csv";

	/**
	 * @param csvFileName           name of the file to return to client
	 * @param csvWritingCallback    callback providing a {@link CsvListWriter} to write data to before returning the
	 *                              complete CSV document to the client
	 * @return response containing a file with the result of the callback code as an attachment
	 */
	public static Response createCsvResponse(String csvFileName,
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		return ResponseUtils.getFileDownloadResponse(createCsvString(csvWritingCallback),
				MoreMediaTypes.TEXT_CSV_TYPE, csvFileName + "." + CSV_FILE_EXTENSION);
	}

	/**
	 * @param csvWritingCallback callback providing a {@link CsvListWriter} to write data to before returning the
	 *                           complete CSV document as string
	 * @return A string that contains the result of the callback code as a CSV document
	 */
	public static String createCsvString(
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		try {
			// Closing the CSV writer flushes buffered rows into the StringWriter, so the string is
			// read only after the inner block ends.
			try (StringWriter writer = new StringWriter()) {
				// The north-Europe Excel preference writes semicolon separators, so the output
				// opens in such Excel locales without column splitting.
				try (CsvListWriter csvWriter = new CsvListWriter(writer, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
					csvWritingCallback.accept(csvWriter);
				}
				return writer.toString();
			}
		} catch (IOException e) {
			// Write failures become an HTTP 500; a StorageException from the callback passes
			// through unchanged.
			throw new InternalServerErrorException("Error creating CSV string.", e);
		}
	}
}
