// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Describes objects stored in a {@link KeyedObjectIndexBase}: their id, the keys (columns) they have, how to read the
 * value of a key and of which type the values of a key are.
 *
 * @param <T>
 *            the type of the objects.
 */
public interface IKeyedObjectDescriber<T> {

	/** Returns the id of the object. */
	String getId(T object);

	/** Returns the keys of the object (a new, changeable list). */
	List<String> getKeys(T object);

	/** Returns the function reading the value of the key from an object ({@code null} where it has none). */
	Function<T, String> getValueAccessor(String key);

	/** Returns the comparator ordering objects by the value of the key. */
	Comparator<T> getValueComparator(String key);

	/** Returns the type of the values of the key (by default {@link EKeyedObjectType#STRING}). */
	EKeyedObjectType getType(String key);

	/** Adds (or replaces) the types of keys. */
	void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping);

	/** Returns the keys whose values are not kept by the object index itself but by a separate index. */
	Set<String> getUnmanagedKeys();
}
