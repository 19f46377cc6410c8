package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes dead store findings on declarations that initialize the variable with the language's default value, which
 * is then overwritten.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 * int count = 0;	// Overwritten below, but initializing with the default value is harmless.
 * count = computeCount();
 * </pre></code>
 */
public class OverwrittenDefaultInitializationDeadStoreFilter implements IFalsePositiveFilter {

	/** The default values, as the texts of their tokens without spaces. */
	private static final Set<String> DEFAULT_VALUES = Set.of("0", "0L", "0l", "0.0", "0.0f", "0.0F", "0f", "0F",
			"0.0d", "0.0D", "0d", "0D", "0u", "0U", "false", "null", "NULL", "nullptr", "'\\0'", "default");

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) {
		for (VariableWrite write : DataflowFilterUtils.getWrites(statement, variable)) {
			// The value is compared as its token texts concatenated, e.g. "default ( T )" as
			// "default(T)".
			String value = TokenStreamTextUtils.concatTokenTexts(write.getValueTokens());
			// Only declarations qualify; a later plain assignment of a default value is still
			// reported. The "default(" prefix covers any type argument.
			if (write.isDeclaration() && (DEFAULT_VALUES.contains(value) || value.startsWith("default("))) {
				return true;
			}
		}
		return false;
	}
}
