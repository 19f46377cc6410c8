// Stand-in for the host engine's org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes (not part of this program): only the members this program calls.
package org.solmerio.engine.sourcecode.coverage.volume;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.SubTypeNames;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Which statements hold a condition that leads into two branches. */
public class ConditionalStatementSubtypes {

	/** Returns whether branches can be determined for code of the language (it needs a shallow parser). */
	public static boolean supportsLanguage(ELanguage language) {
		return ShallowParserFactory.supportsLanguage(language);
	}

	/** Returns whether the entity is a statement with a condition (an if or a loop with condition). */
	public static boolean isConditionalStatement(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT
				&& (SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES.contains(entity.getSubtype())
						|| SubTypeNames.LOOP_SUB_TYPE_NAMES.contains(entity.getSubtype()));
	}
}
