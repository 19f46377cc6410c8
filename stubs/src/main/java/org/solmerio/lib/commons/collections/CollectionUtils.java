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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.HashMap;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.lang.reflect.Array;
import java.util.stream.Collectors;

/** Static helpers for collections. */
public class CollectionUtils {

	/** A function that may throw a checked exception. */
	@FunctionalInterface
	public interface FunctionWithException<T, R, E extends Exception> {

		/** Applies the function. */
		R apply(T value) throws E;

		/** Returns the function that gives its argument. */
		static <T, E extends Exception> FunctionWithException<T, T, E> identity() {
			return value -> value;
		}
	}

	/** A consumer of two values that may throw a checked exception. */
	@FunctionalInterface
	public interface BiConsumerWithException<S, T, E extends Exception> {

		/** Accepts the values. */
		void accept(S first, T second) throws E;
	}

	/** Returns the results of the mapper for the values of the array, in order. */
	public static <T, R> List<R> map(T[] values, Function<? super T, ? extends R> mapper) {
		return map(Arrays.asList(values), mapper);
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
	public static <T extends Comparable<? super T>> ArrayList<T> sort(Collection<T> values) {
		ArrayList<T> result = new ArrayList<>(values);
		Collections.sort(result);
		return result;
	}

	/** Returns an empty list that can not be changed. */
	public static <T> List<T> emptyList() {
		return Collections.emptyList();
	}

	/** Returns an empty set that can not be changed. */
	public static <T> Set<T> emptySet() {
		return Collections.emptySet();
	}

	/** Returns the mapped values of those values that pass the filter. */
	public static <T, R> List<R> filterAndMap(Collection<T> values, Predicate<? super T> filter,
			Function<? super T, ? extends R> mapper) {
		List<R> result = new ArrayList<>();
		for (T value : values) {
			if (filter.test(value)) {
				result.add(mapper.apply(value));
			}
		}
		return result;
	}

	/** Returns an empty map that can not be changed. */
	public static <S, T> Map<S, T> emptyMap() {
		return Collections.emptyMap();
	}

	/** Returns a comparator ordering lists element by element with the comparator; a shorter prefix comes first. */
	public static <T> java.util.Comparator<List<T>> getListComparator(java.util.Comparator<? super T> comparator) {
		return (first, second) -> {
			for (int i = 0; i < Math.min(first.size(), second.size()); i++) {
				int result = comparator.compare(first.get(i), second.get(i));
				if (result != 0) {
					return result;
				}
			}
			return Integer.compare(first.size(), second.size());
		};
	}

	/** Returns a view of the list that can not be changed. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns a view of the set that can not be changed. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns a view of the collection that can not be changed. */
	public static <T> Collection<T> asUnmodifiable(Collection<T> collection) {
		return Collections.unmodifiableCollection(collection);
	}

	/** Returns a view of the map that can not be changed. */
	public static <S, T> UnmodifiableMap<S, T> asUnmodifiable(Map<S, T> map) {
		return new UnmodifiableMap<>(map);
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
	public static <T> HashSet<T> unionSet(Collection<T> firstCollection, Collection<T>... collections) {
		HashSet<T> result = new HashSet<>(firstCollection);
		for (Collection<T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns a new set of the elements of the first collection that are in none of the others. */
	@SafeVarargs
	public static <T> HashSet<T> differenceSet(Collection<T> collection, Collection<T>... toRemove) {
		HashSet<T> result = new HashSet<>(collection);
		for (Collection<T> removed : toRemove) {
			result.removeAll(removed);
		}
		return result;
	}

	/** Returns a new set of the elements that are in both collections. */
	public static <T> HashSet<T> intersectionSet(Collection<T> first, Collection<T> second) {
		HashSet<T> result = new HashSet<>(first);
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

	/** A supplier that may throw a checked exception. */
	@FunctionalInterface
	public interface SupplierWithException<T, E extends Exception> {

		/** Returns the value. */
		T get() throws E;
	}

	/** A consumer that may throw a checked exception. */
	@FunctionalInterface
	public interface ConsumerWithException<T, E extends Exception> {

		/** Accepts the value. */
		void accept(T value) throws E;
	}

	/** A consumer that may throw two kinds of checked exceptions. */
	@FunctionalInterface
	public interface ConsumerWithTwoExceptions<T, E1 extends Exception, E2 extends Exception> {

		/** Accepts the value. */
		void accept(T value) throws E1, E2;
	}

	/** A consumer of two values that may throw two kinds of checked exceptions. */
	@FunctionalInterface
	public interface BiConsumerWithTwoExceptions<S, T, E1 extends Exception, E2 extends Exception> {

		/** Accepts the values. */
		void accept(S first, T second) throws E1, E2;
	}

	/** A function of two values that may throw a checked exception. */
	@FunctionalInterface
	public interface BiFunctionWithException<S, T, R, E extends Exception> {

		/** Applies the function. */
		R apply(S first, T second) throws E;
	}

	/** A predicate that may throw a checked exception. */
	@FunctionalInterface
	public interface PredicateWithException<T, E extends Exception> {

		/** Tests the value. */
		boolean test(T value) throws E;
	}

	/** Returns a new set of the mapped values. */
	public static <T, R> Set<R> mapToSet(Collection<T> values, Function<? super T, ? extends R> mapper) {
		Set<R> result = new HashSet<>();
		for (T value : values) {
			result.add(mapper.apply(value));
		}
		return result;
	}

	/** Returns a new list of the distinct mapped values, in the order of their first occurrence. */
	public static <T, R> List<R> mapDistinct(Collection<T> values, Function<? super T, ? extends R> mapper) {
		return new ArrayList<>(values.stream().map(mapper).collect(Collectors.toCollection(LinkedHashSet::new)));
	}

	/** Returns a new list of the mapped values; the mapper may throw. */
	public static <T, R, E extends Exception> List<R> mapWithException(Collection<T> values,
			FunctionWithException<? super T, ? extends R, ? extends E> mapper) throws E {
		List<R> result = new ArrayList<>(values.size());
		for (T value : values) {
			result.add(mapper.apply(value));
		}
		return result;
	}

	/** Returns a new list of the values that match the filter; the filter may throw. */
	public static <T, E extends Exception> List<T> filterWithException(Collection<T> values,
			PredicateWithException<? super T, ? extends E> filter) throws E {
		List<T> result = new ArrayList<>();
		for (T value : values) {
			if (filter.test(value)) {
				result.add(value);
			}
		}
		return result;
	}

	/** Returns a new set of the values that match the filter. */
	public static <T> Set<T> filterToSet(Collection<T> values, Predicate<? super T> filter) {
		Set<T> result = new HashSet<>();
		for (T value : values) {
			if (filter.test(value)) {
				result.add(value);
			}
		}
		return result;
	}

	/** Returns whether any value matches the predicate. */
	public static <T> boolean anyMatch(Collection<T> values, Predicate<? super T> predicate) {
		return values.stream().anyMatch(predicate);
	}

	/** Returns a new set of the values of the first collection that are not in the second. */
	public static <T> Set<T> subtract(Collection<T> values, Collection<?> toRemove) {
		Set<T> result = new HashSet<>(values);
		result.removeAll(toRemove);
		return result;
	}

	/** Removes all given values from the collection. */
	public static <T> void removeAll(Collection<T> values, Collection<?> toRemove) {
		values.removeAll(toRemove);
	}

	/** Returns whether the collection is {@code null} or empty. */
	public static boolean isNullOrEmpty(Collection<?> values) {
		return values == null || values.isEmpty();
	}

	/** Returns whether the pair list is {@code null} or empty. */
	public static boolean isNullOrEmpty(PairList<?, ?> values) {
		return values == null || values.isEmpty();
	}

	/** Returns whether the map is {@code null} or empty. */
	public static boolean isNullOrEmpty(java.util.Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/** Returns the list, or an empty list for {@code null}. */
	public static <T> List<T> emptyIfNull(List<T> values) {
		if (values == null) {
			return new ArrayList<>();
		}
		return values;
	}

	/** Returns the set, or an empty set for {@code null}. */
	public static <T> Set<T> emptyIfNull(Set<T> values) {
		if (values == null) {
			return new HashSet<>();
		}
		return values;
	}

	/** Returns the value, or a new one from the supplier for {@code null}. */
	public static <T> T emptyIfNull(T value, java.util.function.Supplier<T> emptySupplier) {
		if (value == null) {
			return emptySupplier.get();
		}
		return value;
	}

	/** Returns the last element of the list. */
	public static <T> T getLast(List<T> values) {
		return values.get(values.size() - 1);
	}

	/** Returns a map of the first values of the lists to the second values at the same index. */
	public static <S, T> Map<S, T> zipAsMap(List<S> keys, List<T> values) {
		Map<S, T> result = new LinkedHashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			result.put(keys.get(i), values.get(i));
		}
		return result;
	}

	/** Returns a map of the pairs, in their order. */
	@SafeVarargs
	public static <S, T> Map<S, T> asMap(Pair<S, T>... pairs) {
		Map<S, T> result = new LinkedHashMap<>();
		for (Pair<S, T> pair : pairs) {
			result.put(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Returns a new list of the values of both collections. */
	public static <T> ArrayList<T> unionList(Collection<? extends T> first, Collection<? extends T> second) {
		ArrayList<T> result = new ArrayList<>(first);
		result.addAll(second);
		return result;
	}

	/** Returns a new set of the values of all collections. */
	public static <T> Set<T> unionSetAll(Collection<? extends Collection<T>> collections) {
		Set<T> result = new HashSet<>();
		for (Collection<T> collection : collections) {
			result.addAll(collection);
		}
		return result;
	}

	/** Returns the values as an array of the given type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> values, Class<T> type) {
		return values.toArray((T[]) Array.newInstance(type, values.size()));
	}

	/** Returns the elements from the given index on. */
	public static <T> List<T> subListFrom(List<T> values, int fromIndex) {
		return values.subList(Math.min(fromIndex, values.size()), values.size());
	}

	/** Sorts the pairs by their first values. */
	public static <S extends Comparable<? super S>, T> void sortByFirst(PairList<S, T> pairs) {
		pairs.sort(Comparator.comparing(Pair::getFirst));
	}

	/** Returns a new list of the values in reverse order. */
	public static <T> List<T> reverse(Collection<T> values) {
		List<T> result = new ArrayList<>(values);
		Collections.reverse(result);
		return result;
	}

	/** Returns the values that occur more than once. */
	public static <T> Set<T> getDuplicates(Collection<T> values) {
		Set<T> seen = new HashSet<>();
		Set<T> duplicates = new HashSet<>();
		for (T value : values) {
			if (!seen.add(value)) {
				duplicates.add(value);
			}
		}
		return duplicates;
	}

	/** Returns a new array of the elements of both arrays. */
	public static <T> T[] concatenateArrays(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Sorts the nodes topologically, so that each node comes before its successors. Returns the sorted nodes and,
	 * second, the nodes that cannot be sorted (on or behind a cycle), in their original order.
	 */
	public static <T> Pair<List<T>, List<T>> topSort(Collection<T> nodes,
			Function<T, ? extends Collection<T>> successors) {
		Map<T, Integer> inDegree = new LinkedHashMap<>();
		for (T node : nodes) {
			inDegree.putIfAbsent(node, 0);
		}
		for (T node : nodes) {
			for (T successor : successors.apply(node)) {
				if (inDegree.containsKey(successor)) {
					inDegree.merge(successor, 1, Integer::sum);
				}
			}
		}
		List<T> result = new ArrayList<>();
		java.util.Deque<T> ready = new java.util.ArrayDeque<>();
		inDegree.forEach((node, degree) -> {
			if (degree == 0) {
				ready.add(node);
			}
		});
		while (!ready.isEmpty()) {
			T node = ready.poll();
			result.add(node);
			for (T successor : successors.apply(node)) {
				if (inDegree.containsKey(successor) && inDegree.merge(successor, -1, Integer::sum) == 0) {
					ready.add(successor);
				}
			}
		}
		Set<T> sorted = new HashSet<>(result);
		List<T> unsortable = new ArrayList<>();
		for (T node : inDegree.keySet()) {
			if (!sorted.contains(node)) {
				unsortable.add(node);
			}
		}
		return new Pair<>(result, unsortable);
	}

	/** Sorts the nodes topologically; fails if the graph has a cycle. */
	public static <T> List<T> topSortNoCyclesExpected(Collection<T> nodes,
			Function<T, ? extends Collection<T>> successors) {
		Pair<List<T>, List<T>> result = topSort(nodes, successors);
		if (!result.getSecond().isEmpty()) {
			throw new IllegalStateException("Cycle found at " + result.getSecond().get(0));
		}
		return result.getFirst();
	}

	/** Returns a new list without the elements at the given indices. */
	public static <T> List<T> returnListWithoutGivenIndices(List<T> values, Set<Integer> indices) {
		List<T> result = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			if (!indices.contains(i)) {
				result.add(values.get(i));
			}
		}
		return result;
	}

	/** Returns the indices of the {@code null} elements. */
	public static <T> List<Integer> getNullIndices(List<T> values) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the elements at the given indices. */
	public static <T> List<T> getIndices(List<T> values, List<Integer> indices) {
		List<T> result = new ArrayList<>(indices.size());
		for (int index : indices) {
			result.add(values.get(index));
		}
		return result;
	}

	/** Returns a list of the given size with the values the generator gives for each index. */
	public static <T> List<T> repeat(IntFunction<T> generator, int count) {
		List<T> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			result.add(generator.apply(i));
		}
		return result;
	}

	/** Returns a predicate on map entries that tests the key. */
	public static <K, V> Predicate<Map.Entry<K, V>> onKey(Predicate<? super K> keyPredicate) {
		return entry -> keyPredicate.test(entry.getKey());
	}

	/** Returns the index of the first element that matches the predicate, or -1. */
	public static <T> int indexOfFirstMatch(List<T> values, Predicate<? super T> predicate) {
		for (int i = 0; i < values.size(); i++) {
			if (predicate.test(values.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns a consumer that does nothing. */
	public static <T> Consumer<T> emptyConsumer() {
		return value -> {
			// nothing to do
		};
	}

	/** Returns a new list of the values sorted by the comparator. */
	public static <T> List<T> sort(Collection<T> values, java.util.Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(values);
		result.sort(comparator);
		return result;
	}
}
