// Stand-in for the host engine's org.solmerio.engine.index.util.CSVParserBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

/** Stand-in for the engine's CSVParserBase. */
public abstract class CSVParserBase {
}
