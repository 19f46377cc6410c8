package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on assignments of one of the configured trivial values (e.g. {@code 0}, {@code ""},
 * {@code String.Empty}, {@code null}). A value is compared by the texts of its tokens, without spaces.
 */
public class TrivialValueDeadStoreFilter implements IFalsePositiveFilter {

	/** The trivial values, without spaces. */
	private final Set<String> trivialValues = new HashSet<>();

	/** Constructor. */
	public TrivialValueDeadStoreFilter(List<String> trivialValues) {
		for (String value : trivialValues) {
			// All whitespace is removed so that a configured "String . Empty" matches the
			// concatenated token texts.
			this.trivialValues.add(value.replaceAll("\\s", ""));
		}
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		for (VariableWrite write : DataflowFilterUtils.getWrites(statement, variable)) {
			// A write without value tokens is skipped, so an empty configured value cannot match a
			// bare declaration.
			if (!write.getValueTokens().isEmpty()
					&& trivialValues.contains(TokenStreamTextUtils.concatTokenTexts(write.getValueTokens()))) {
				return true;
			}
		}
		return false;
	}
}
