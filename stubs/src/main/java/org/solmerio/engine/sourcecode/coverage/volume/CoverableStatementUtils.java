// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Selects the statements that coverage tools can report as executed. */
public class CoverableStatementUtils {

	/** Returns the statements without the empty ones and without bare block markers (else, do, try, finally). */
	public static List<ShallowEntity> filterNonCoverableStatements(List<ShallowEntity> statements) {
		List<ShallowEntity> coverable = new ArrayList<>();
		for (ShallowEntity statement : statements) {
			if (statement.isEmpty() || NON_COVERABLE_SUBTYPES.contains(statement.getSubtype())) {
				continue;
			}
			coverable.add(statement);
		}
		return coverable;
	}

	/** Subtypes of statements that only open a block. */
	private static final Set<String> NON_COVERABLE_SUBTYPES = Set.of("else", "do", "try", "finally", "block");
}
