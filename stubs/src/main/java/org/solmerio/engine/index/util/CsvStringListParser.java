// Stand-in for the host engine's org.solmerio.engine.index.util.CsvStringListParser (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

/** Stand-in for the engine's CsvStringListParser. */
public class CsvStringListParser {
}
