// Stand-in for the host engine's eu.cqse.check.framework.util.CsLanguageFeatureParser (not part of this program): only the members this program calls.
package eu.cqse.check.framework.util;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

/** Knows features of C# code. */
public class CsLanguageFeatureParser {

	/**
	 * Returns whether the entity carries an attribute (the annotation entities right before it) of one of the names
	 * (without brackets and arguments).
	 */
	public static boolean hasAnnotation(ShallowEntity entity, Set<String> annotationNames) {
		return LanguageFeatureParser.CS.getAnnotations(entity).stream().map(ShallowEntity::getName)
				.anyMatch(name -> name != null && annotationNames.contains(name.trim()));
	}
}
