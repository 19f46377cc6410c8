package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.ReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;

/**
 * Finds dereferences of variables that may be null, with a forward analysis of the variables that may be null: a
 * variable may be null after it was assigned a null value or compared with null (the comparison suggests that it can
 * be null); it is no longer after another value was assigned or after it was dereferenced.
 */
public class NullPointerAnalysis extends VariableSetAnalysisBase {

	/** The group of the findings, as the dataflow analysis configuration names it. */
	private static final String FINDING_GROUP = "Null pointer dereference";

	/** The texts of null values. */
	private static final Set<String> NULL_VALUES = Set.of("null", "NULL", "nullptr");

	@Override
	protected EDirection getDirection() {
		return EDirection.FORWARD;
	}

	/** Returns the variables that may be null after the node, given those that may be null before it. */
	@Override
	protected Set<String> transform(ControlFlowNode cfgNode, Set<String> mayBeNullBefore) {
		Set<String> mayBeNull = new HashSet<>(mayBeNullBefore);
		ReadWriteInfo readWriteInfo = cfgNode.getReadWriteInfo();
		if (readWriteInfo != null) {
			// Dereferences are cleared before writes apply, so once `x.foo()` has run x counts as
			// non-null. Only the first of several dereferences is reported.
			mayBeNull.removeAll(readWriteInfo.getDereferences());
			for (VariableWrite write : readWriteInfo.getAllWrites()) {
				// Only a value of exactly one null token adds the variable. Any other value, such
				// as `c ? null : y`, clears it.
				if (isNullValue(write.getValueTokens())) {
					mayBeNull.add(write.getChangedVariable());
				} else {
					mayBeNull.remove(write.getChangedVariable());
				}
			}
		}
		// Applied after the writes, so a variable compared with null in this node's condition
		// stays may-be-null even if the node writes it.
		if (cfgNode.getCondition() != null) {
			mayBeNull.addAll(cfgNode.getCondition().getNullCheckedVariables());
		}
		return mayBeNull;
	}

	private static boolean isNullValue(List<IToken> valueTokens) {
		// `(null)` is three tokens and counts as non-null.
		return valueTokens.size() == 1 && NULL_VALUES.contains(valueTokens.get(0).getText());
	}

	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<ControlFlowNode, Set<String>>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		return new VariableFindingsCreatorBase(filters, FINDING_GROUP) {

			@Override
			protected Set<String> getFindingVariables(ControlFlowNode node, Set<String> mayBeNullBefore) {
				// The check uses the set before the node, so the dereference that clears the
				// variable is itself reported.
				Set<String> nullDereferences = new LinkedHashSet<>();
				if (node.getReadWriteInfo() != null) {
					for (String variable : node.getReadWriteInfo().getDereferences()) {
						if (mayBeNullBefore.contains(variable)) {
							nullDereferences.add(variable);
						}
					}
				}
				return nullDereferences;
			}

			@Override
			protected String createMessage(String variable, ControlFlowNode node, ControlFlowGraph graph) {
				return "The variable `" + variable + "` may be null when it is dereferenced here.";
			}
		};
	}
}
