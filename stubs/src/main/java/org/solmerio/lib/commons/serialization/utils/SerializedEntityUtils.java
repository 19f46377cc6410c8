// Stand-in for the host engine's org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;

/** Searches serialized entities. */
public class SerializedEntityUtils {

	/** Returns the objects of the class or of its subclasses. */
	public static List<SerializedObject> findInstancesOf(SerializedClass serializedClass, SerializedEntityPool pool) {
		List<SerializedObject> result = new ArrayList<>();
		for (SerializedEntityBase entity : pool.getEntities()) {
			if (entity instanceof SerializedObject && ((SerializedObject) entity).getFieldSets().stream()
					.anyMatch(set -> set.getClassHandle() == serializedClass.getHandle())) {
				result.add((SerializedObject) entity);
			}
		}
		return result;
	}
}
