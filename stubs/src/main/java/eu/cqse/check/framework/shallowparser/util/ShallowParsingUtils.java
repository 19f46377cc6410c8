// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.util.ShallowParsingUtils (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser.util;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Helpers for shallow entities. */
public class ShallowParsingUtils {

	/**
	 * Returns whether the method is a C++ constructor: its subtype says so, or its name is that of the enclosing type,
	 * or (defined outside of its class) has the form {@code X::X}.
	 */
	public static boolean isCppConstructor(ELanguage language, ShallowEntity method) {
		if (language != ELanguage.CPP || method.getName() == null) {
			return false;
		}
		if ("constructor".equals(method.getSubtype())) {
			return true;
		}
		String name = method.getName();
		String[] segments = name.split("::");
		if (segments.length > 1) {
			return segments[segments.length - 2].equals(segments[segments.length - 1]);
		}
		ShallowEntity parent = method.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE && name.equals(parent.getName());
	}
}
