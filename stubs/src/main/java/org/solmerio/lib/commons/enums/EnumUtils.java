// Stand-in for the host engine's org.solmerio.lib.commons.enums.EnumUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.enums;

/** Static helpers for enums. */
public class EnumUtils {

	/** Returns the constant of the enum with exactly the name, or null if there is none. */
	public static <T extends Enum<T>> T valueOf(Class<T> enumType, String name) {
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equals(name)) {
				return constant;
			}
		}
		return null;
	}

	/** Returns the constant of the enum with the name, ignoring case, or null if there is none. */
	public static <T extends Enum<T>> T valueOfIgnoreCase(Class<T> enumType, String name) {
		for (T constant : enumType.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}
}
