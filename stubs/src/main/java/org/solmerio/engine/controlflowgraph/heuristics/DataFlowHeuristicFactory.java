// Stand-in for the host engine's org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory (not part of this program): only the members this program calls.
package org.solmerio.engine.controlflowgraph.heuristics;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Builds control flow graphs with the language's data flow heuristics. The stand-in has no heuristics (as it has no
 * shallow parsers): it supports no language.
 */
public class DataFlowHeuristicFactory {

	private DataFlowHeuristicFactory() {
		// static helpers only
	}

	/** Returns whether there are data flow heuristics for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return false;
	}

	/**
	 * Returns the control flow graphs of the methods in the shallow entities of a file. If assignments in declarations
	 * are ignored, a declaration's initial value is not a write.
	 */
	public static List<ControlFlowGraph> createControlFlowGraphs(List<ShallowEntity> entities, ELanguage language,
			boolean ignoreAssignmentInDeclaration) throws SolmeRioException {
		throw new SolmeRioException("No data flow heuristics for language " + language);
	}
}
