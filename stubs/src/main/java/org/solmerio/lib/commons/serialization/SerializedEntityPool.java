// Stand-in for the host engine's org.solmerio.lib.commons.serialization.SerializedEntityPool (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/** The entities of a Java serialization stream by handle, and the top-level (root) entities of the stream. */
public class SerializedEntityPool {

	/** The entities by handle. */
	private final Map<Integer, SerializedEntityBase> entities = new LinkedHashMap<>();

	/** The top-level entities, in stream order. */
	private final List<SerializedEntityBase> rootEntities = new ArrayList<>();

	/** Adds the entity under the next handle and returns the handle. */
	int add(SerializedEntityBase entity) {
		int handle = entities.size() + 1;
		entities.put(handle, entity);
		return handle;
	}

	/** Adds a top-level entity. */
	void addRootEntity(SerializedEntityBase entity) {
		rootEntities.add(entity);
	}

	/** Returns the top-level entities. */
	public List<SerializedEntityBase> getRootEntities() {
		return rootEntities;
	}

	/** Returns the entity of the handle, which must be of the type. */
	public <T extends SerializedEntityBase> T getEntity(int handle, Class<T> type) {
		return type.cast(entities.get(handle));
	}

	/** Returns all entities. */
	public List<SerializedEntityBase> getEntities() {
		return new ArrayList<>(entities.values());
	}

	/** Returns the class description of the name, or {@code null}. */
	public SerializedClass findClass(String className) {
		for (SerializedEntityBase entity : entities.values()) {
			if (entity instanceof SerializedClass && ((SerializedClass) entity).getName().equals(className)) {
				return (SerializedClass) entity;
			}
		}
		return null;
	}
}
