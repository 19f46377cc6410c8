// Stand-in for the host engine's org.solmerio.engine.index.util.CsvStringListParser (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A CSV parser that keeps the rows (after the header) as lists of strings. */
public class CsvStringListParser extends CSVParserBase implements Iterable<List<String>> {

	/** The rows read. */
	private final List<List<String>> rows = new ArrayList<>();

	/** Creates the parser with the configuration. */
	public CsvStringListParser(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected void processRow(List<String> row) {
		rows.add(row);
	}

	@Override
	public Iterator<List<String>> iterator() {
		return rows.iterator();
	}
}
