// Stand-in for the host engine's org.solmerio.lib.commons.reflect.ReflectionUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Static helpers for reflection. */
public class ReflectionUtils {

	/**
	 * Returns all fields declared by the class and its superclasses, the class's own first, each class's in declaration
	 * order.
	 */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			fields.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return fields;
	}

	/**
	 * Returns the field of the given name declared by the class or the nearest superclass, or {@code null} if there is
	 * none.
	 */
	public static @Nullable Field getField(Class<?> type, String name) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		return null;
	}
}
