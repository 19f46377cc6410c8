// Stand-in for the host engine's org.solmerio.lib.commons.collections.CollectionUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/** Static helpers for collections. */
public class CollectionUtils {

	/** A function that may throw a checked exception. */
	@FunctionalInterface
	public interface FunctionWithException<T, R, E extends Exception> {

		/** Applies the function. */
		R apply(T value) throws E;
	}

	/** A consumer of two values that may throw a checked exception. */
	@FunctionalInterface
	public interface BiConsumerWithException<S, T, E extends Exception> {

		/** Accepts the values. */
		void accept(S first, T second) throws E;
	}

	/** Returns a new list of the mapped values. */
	public static <T, R> List<R> map(Collection<T> values, Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>(values.size());
		for (T value : values) {
			result.add(mapper.apply(value));
		}
		return result;
	}

	/** Returns a new list of the values that match the filter. */
	public static <T> List<T> filter(Collection<T> values, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T value : values) {
			if (filter.test(value)) {
				result.add(value);
			}
		}
		return result;
	}

	/** Returns a new list of the values that are not null. */
	public static <T> List<T> filterNullEntries(Collection<T> values) {
		return filter(values, Objects::nonNull);
	}

	/** Returns a new sorted list of the values. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> values) {
		List<T> result = new ArrayList<>(values);
		Collections.sort(result);
		return result;
	}

	/** Returns an empty list that can not be changed. */
	public static <T> List<T> emptyList() {
		return Collections.emptyList();
	}

	/** Returns an empty map that can not be changed. */
	public static <S, T> Map<S, T> emptyMap() {
		return Collections.emptyMap();
	}

	/** Returns a view of the list that can not be changed. */
	public static <T> List<T> asUnmodifiable(List<T> list) {
		return Collections.unmodifiableList(list);
	}

	/** Returns a view of the set that can not be changed. */
	public static <T> Set<T> asUnmodifiable(Set<T> set) {
		return Collections.unmodifiableSet(set);
	}

	/** Returns a view of the collection that can not be changed. */
	public static <T> Collection<T> asUnmodifiable(Collection<T> collection) {
		return Collections.unmodifiableCollection(collection);
	}

	/** Returns a view of the map that can not be changed. */
	public static <S, T> Map<S, T> asUnmodifiable(Map<S, T> map) {
		return Collections.unmodifiableMap(map);
	}

	/** Returns a new hash set of the values. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	/** Returns any element of the collection, or null if it is empty. */
	public static <T> T getAny(Collection<T> collection) {
		Iterator<T> iterator = collection.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	/** Returns a new set of the elements of all collections. */
	@SafeVarargs
	public static <T> Set<T> unionSet(Collection<T>... collections) {
		Set<T> result = new HashSet<>();
		for (Collection<T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new set of the elements of the first collection that are not in the second. */
	public static <T> Set<T> differenceSet(Collection<T> collection, Collection<T> toRemove) {
		Set<T> result = new HashSet<>(collection);
		result.removeAll(toRemove);
		return result;
	}

	/** Returns a new set of the elements that are in both collections. */
	public static <T> Set<T> intersectionSet(Collection<T> first, Collection<T> second) {
		Set<T> result = new HashSet<>(first);
		result.retainAll(second);
		return result;
	}

	/** Calls the action for the elements of the two lists of the same size, pairwise. */
	public static <S, T> void forEach(Collection<S> first, Collection<T> second, BiConsumer<? super S, ? super T> action) {
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S value : first) {
			action.accept(value, secondIterator.next());
		}
	}

	/** Calls the action for the elements of the two lists of the same size, pairwise. */
	public static <S, T, E extends Exception> void forEachWithException(Collection<S> first, Collection<T> second,
			BiConsumerWithException<? super S, ? super T, E> action) throws E {
		checkSameSize(first, second);
		Iterator<T> secondIterator = second.iterator();
		for (S value : first) {
			action.accept(value, secondIterator.next());
		}
	}

	/** Fails if the collections differ in size. */
	private static void checkSameSize(Collection<?> first, Collection<?> second) {
		if (first.size() != second.size()) {
			throw new IllegalArgumentException("Collections differ in size: " + first.size() + " != " + second.size());
		}
	}
}
