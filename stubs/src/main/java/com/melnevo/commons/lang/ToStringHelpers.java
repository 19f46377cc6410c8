// Stand-in for the host engine's com.melnevo.commons.lang.ToStringHelpers (not part of this program): only the members this program calls.
package com.melnevo.commons.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

/** Builds string representations of objects. */
public class ToStringHelpers {

	/** Returns a helper that lists the non-static fields of the object (including inherited ones) with their values. */
	public static ToStringHelper toReflectiveStringHelper(Object object) {
		ToStringHelper helper = MoreObjects.toStringHelper(object);
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				try {
					field.setAccessible(true);
					helper.add(field.getName(), field.get(object));
				} catch (IllegalAccessException | RuntimeException e) {
					helper.add(field.getName(), "<inaccessible>");
				}
			}
		}
		return helper;
	}
}
