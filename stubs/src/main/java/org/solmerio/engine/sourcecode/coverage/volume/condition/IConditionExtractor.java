// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;

/** Extracts the condition of a conditional statement. */
public interface IConditionExtractor {

	/** Returns the condition of the statement, {@code null} if it has none that can be found. */
	Condition extractCondition(ShallowEntity entity) throws SolmeRioException;
}
