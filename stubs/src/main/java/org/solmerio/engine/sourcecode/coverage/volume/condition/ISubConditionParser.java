// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.condition.ISubConditionParser (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Splits a condition into its sub-conditions (the operands of the boolean and/or operators). */
public interface ISubConditionParser {

	/** Returns the sub-conditions of the condition. */
	List<Condition> getSubConditions(Condition condition) throws SolmeRioException;
}
