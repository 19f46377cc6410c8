// Stand-in for the host engine's org.solmerio.engine.index.util.CSVParserBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/** Base class of CSV parsers: reads the header line and the rows of a CSV text (quotes as in RFC 4180). */
public abstract class CSVParserBase {

	/** The configuration of the parser. */
	private final Configuration configuration;

	/** The header (first line). */
	private List<String> header = new ArrayList<>();

	/** Creates the parser with the configuration. */
	protected CSVParserBase(Configuration configuration) {
		this.configuration = configuration;
	}

	/** Reads the CSV; each row is handed to {@link #processRow(List)}. */
	public void parseAndWrapExceptions(Reader reader) throws SolmeRioException {
		CsvPreference preference = new CsvPreference.Builder('"', configuration.delimiterChar, "\n").build();
		try (CsvListReader csvReader = new CsvListReader(reader, preference)) {
			String[] headerFields = csvReader.getHeader(true);
			header = headerFields == null ? new ArrayList<>() : List.of(headerFields);
			List<String> row;
			while ((row = csvReader.read()) != null) {
				List<String> values = new ArrayList<>();
				for (String value : row) {
					values.add(value == null ? "" : value);
				}
				processRow(values);
			}
		} catch (IOException | RuntimeException e) {
			throw new SolmeRioException("Could not parse CSV: " + e.getMessage(), e);
		}
	}

	/** Returns the header (first line). */
	public List<String> getHeader() {
		return header;
	}

	/** Processes a row (empty fields are empty strings). */
	protected abstract void processRow(List<String> row);

	/** The configuration of a CSV parser. */
	public static class Configuration {

		/** The character that separates the fields. */
		private char delimiterChar = ',';

		/** Sets the character that separates the fields. */
		public void setDelimiterChar(char delimiterChar) {
			this.delimiterChar = delimiterChar;
		}
	}
}
