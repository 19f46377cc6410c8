package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters smart lock objects from the UnusedVariable list.
 * <p>
 * <b>For example:</b>
 *
 * <code><pre>
 *     void exampleMethod() {
 *
 * 	   // Lock the mutex to acquire the lock for the remainder of the method.
 * 	   std::lock_guard<Mutex> lg;
 *
 * 	   ...
 *   }
 * </pre></code>
 */
public class LockGuardUnusedVariableFilter implements IFalsePositiveFilter {

	private static final Set<String> LOCK_TYPES = Set.of("lock_guard", "scoped_lock", "unique_lock");

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities,
			TokenElementInfo element) {
		// If we are not sure, leave the entry.
		if (maybeLockGuard(statement)) {
			// Index 2 is the identifier after "std::", which maybeLockGuard guarantees exists. The
			// namespace token itself is never checked against "std".
			String typeName = statement.getTokens().get(2).getText();
			return LOCK_TYPES.contains(typeName);
		}
		return false;
	}

	/**
	 * Returns true, if tokens have the following form:
	 * <p>
	 * <code>
	 *     std::PRIMITIVE<TYPE> LOCKVAR;
	 * </code>
	 */
	private boolean maybeLockGuard(@NonNull ControlFlowNode statement) {
		// This matches only the exact eight-token form from index 0. Declarations with constructor
		// arguments, nested template types or several template arguments return false, so their
		// warnings are kept.
		return TokenStreamUtils.hasTokenTypeSequence(statement.getTokens(), 0, ETokenType.IDENTIFIER, ETokenType.SCOPE, ETokenType.IDENTIFIER,
				ETokenType.LT, ETokenType.IDENTIFIER, ETokenType.GT, ETokenType.IDENTIFIER, ETokenType.SEMICOLON);
	}
}
