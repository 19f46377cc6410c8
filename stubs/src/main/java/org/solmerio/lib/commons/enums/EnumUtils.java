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

	/** Returns the constants of the enum with the names (exactly); fails for a name that is no constant. */
	public static <T extends Enum<T>> java.util.EnumSet<T> valuesOf(Class<T> enumType,
			java.util.Collection<String> names) {
		java.util.EnumSet<T> constants = java.util.EnumSet.noneOf(enumType);
		for (String name : names) {
			constants.add(Enum.valueOf(enumType, name));
		}
		return constants;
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
