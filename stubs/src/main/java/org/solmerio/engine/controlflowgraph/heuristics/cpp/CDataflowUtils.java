// Stand-in for the host engine's org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import eu.cqse.check.framework.util.tokens.TokenPattern;

/** Helpers of the C/C++ data flow heuristics. */
public class CDataflowUtils {

	/** Matches a null value: NULL, nullptr or null. */
	public static final TokenPattern NULL_VALUE_PATTERN = new TokenPattern().alternative("NULL", "nullptr", "null");

	private CDataflowUtils() {
		// static helpers only
	}
}
