// Stand-in for the host engine's org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Base class of describers whose keys are given by {@link ValueDescriber}s (the default keys every object has).
 *
 * @param <T>
 *            the type of the objects.
 */
public abstract class KeyedObjectDescriberBase<T> implements IKeyedObjectDescriber<T> {

	/** The describers of the default keys, by key. */
	protected final Map<String, ValueDescriber<T>> defaultValueDescriber = new LinkedHashMap<>();

	/** The keys kept by a separate index. */
	protected final Set<String> unmanagedKeys = ConcurrentHashMap.newKeySet();

	/** The types of the keys. */
	private final Map<String, EKeyedObjectType> fieldTypes = new ConcurrentHashMap<>();

	@Override
	public List<String> getKeys(T object) {
		return new ArrayList<>(defaultValueDescriber.keySet());
	}

	@Override
	public Function<T, String> getValueAccessor(String key) {
		ValueDescriber<T> describer = defaultValueDescriber.get(key);
		if (describer == null) {
			return object -> null;
		}
		return describer::getValue;
	}

	@Override
	public Comparator<T> getValueComparator(String key) {
		ValueDescriber<T> describer = defaultValueDescriber.get(key);
		if (describer != null) {
			return describer.getComparator();
		}
		return Comparator.comparing(getValueAccessor(key), Comparator.nullsFirst(Comparator.naturalOrder()));
	}

	@Override
	public EKeyedObjectType getType(String key) {
		return fieldTypes.getOrDefault(key, EKeyedObjectType.STRING);
	}

	@Override
	public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
		fieldTypes.putAll(fieldTypeMapping);
	}

	@Override
	public Set<String> getUnmanagedKeys() {
		return unmanagedKeys;
	}

	/** Returns the string form of a value read from an object: lists are joined with ", ". */
	protected String valueToString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", "));
		}
		return String.valueOf(value);
	}

	/**
	 * Describes one key: how its value is read from an object and how objects are ordered by it.
	 *
	 * @param <T>
	 *            the type of the objects.
	 */
	public static class ValueDescriber<T> {

		/** The describer the key belongs to (gives the string form of values). */
		private final KeyedObjectDescriberBase<T> owner;

		/** Reads the value from an object. */
		private final Function<T, ?> accessor;

		/** Orders objects by the value. */
		private final Comparator<T> comparator;

		/** Creates the describer of a key. */
		public ValueDescriber(KeyedObjectDescriberBase<T> owner, Function<T, ?> accessor, Comparator<T> comparator) {
			this.owner = owner;
			this.accessor = accessor;
			this.comparator = comparator;
		}

		/** Returns the value of the key of the object as a string, or {@code null}. */
		public String getValue(T object) {
			return owner.valueToString(accessor.apply(object));
		}

		/** Returns the comparator ordering objects by the value. */
		public Comparator<T> getComparator() {
			return comparator;
		}
	}
}
