// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/** Determines the coverable lines of code. */
public class CoverableLineUtils {

	/** Returns the coverable lines of the entities: the first line of each. */
	public static Set<Integer> determineLinesFromEntities(ELanguage language, Collection<ShallowEntity> entities) {
		Set<Integer> lines = new TreeSet<>();
		for (ShallowEntity entity : entities) {
			lines.add(entity.getStartLine());
		}
		return lines;
	}
}
