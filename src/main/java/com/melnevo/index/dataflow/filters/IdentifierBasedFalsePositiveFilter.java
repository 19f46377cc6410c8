package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes all findings of a method that contains one of the configured identifiers, e.g. the name of a custom
 * null-check method the analysis does not understand.
 */
public class IdentifierBasedFalsePositiveFilter implements IFalsePositiveFilter {

	/** The identifiers. */
	private final Set<String> identifiers;

	/** Constructor. */
	public IdentifierBasedFalsePositiveFilter(List<String> identifiers) {
		// Copied into a set; duplicates collapse.
		this.identifiers = new HashSet<>(identifiers);
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Ignores the variable and the statement: one configured identifier anywhere in the
		// graph's nodes filters every finding of the graph.
		return DataflowFilterUtils.getAllTokens(controlFlowGraph).stream().anyMatch(
				token -> token.getType() == ETokenType.IDENTIFIER && identifiers.contains(token.getText()));
	}
}
