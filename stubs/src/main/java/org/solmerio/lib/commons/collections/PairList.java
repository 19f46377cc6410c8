// Stand-in for the host engine's org.solmerio.lib.commons.collections.PairList (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collector;
import java.util.Comparator;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Stream;

/** A list of pairs, kept as two parallel lists. */
public class PairList<S, T> implements Iterable<Pair<S, T>>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The first values. */
	private final ArrayList<S> firstList;

	/** The second values. */
	private final ArrayList<T> secondList;

	/** Creates an empty list. */
	public PairList() {
		this(16);
	}

	/** Creates an empty list with the given capacity. */
	public PairList(int initialCapacity) {
		firstList = new ArrayList<>(initialCapacity);
		secondList = new ArrayList<>(initialCapacity);
	}

	/** Creates a list of the entries of the map. */
	public PairList(Map<? extends S, ? extends T> map) {
		this(map.size());
		map.forEach(this::add);
	}

	/** Creates a copy of the other list. */
	public PairList(PairList<? extends S, ? extends T> other) {
		this(other.size());
		addAll(other);
	}

	/** Returns an empty list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>(0);
	}

	/** Returns a list of one pair. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> result = new PairList<>(1);
		result.add(first, second);
		return result;
	}

	/** Returns a list of the entries of the map, in the map's iteration order. */
	public static <S, T> PairList<S, T> fromMap(Map<? extends S, ? extends T> map) {
		return new PairList<>(map);
	}

	/** Returns a list of the given pairs. */
	@SafeVarargs
	public static <S, T> PairList<S, T> fromPairs(Pair<S, T>... pairs) {
		PairList<S, T> result = new PairList<>(pairs.length);
		for (Pair<S, T> pair : pairs) {
			result.add(pair.getFirst(), pair.getSecond());
		}
		return result;
	}

	/** Zips two lists of the same size. */
	public static <S, T> PairList<S, T> zip(List<S> firstValues, List<T> secondValues) {
		if (firstValues.size() != secondValues.size()) {
			throw new IllegalArgumentException("Lists to zip differ in size");
		}
		PairList<S, T> result = new PairList<>(firstValues.size());
		result.firstList.addAll(firstValues);
		result.secondList.addAll(secondValues);
		return result;
	}

	/** Collects pairs into a pair list. */
	public static <S, T> Collector<Pair<S, T>, ?, PairList<S, T>> toPairList() {
		return Collector.of(PairList::new, (list, pair) -> list.add(pair.getFirst(), pair.getSecond()),
				(left, right) -> {
					left.addAll(right);
					return left;
				});
	}

	/** Adds a pair. */
	public void add(S first, T second) {
		firstList.add(first);
		secondList.add(second);
	}

	/** Adds the pair. */
	public void add(Pair<S, T> pair) {
		add(pair.getFirst(), pair.getSecond());
	}

	/** Adds the pair if it is present. */
	public void addIfPresent(Optional<Pair<S, T>> pair) {
		pair.ifPresent(present -> add(present.getFirst(), present.getSecond()));
	}

	/** Adds all pairs of the other list. */
	public void addAll(PairList<? extends S, ? extends T> other) {
		firstList.addAll(other.firstList);
		secondList.addAll(other.secondList);
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstList.size();
	}

	/** Returns whether the list is empty. */
	public boolean isEmpty() {
		return firstList.isEmpty();
	}

	/** Returns the first value at the index. */
	public S getFirst(int index) {
		return firstList.get(index);
	}

	/** Returns the second value at the index. */
	public T getSecond(int index) {
		return secondList.get(index);
	}

	/** Returns a copy of the first values. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstList);
	}

	/** Returns a copy of the second values. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondList);
	}

	/** Returns the first values, not to be changed. */
	public List<S> getFirstList() {
		return java.util.Collections.unmodifiableList(firstList);
	}

	/** Returns the second values, not to be changed. */
	public List<T> getSecondList() {
		return java.util.Collections.unmodifiableList(secondList);
	}

	/** Returns a map from the first to the second values; a later pair with an equal key wins. */
	public Map<S, T> toMap() {
		return toMap((existing, added) -> added);
	}

	/** Returns a map from the first to the second values; values of equal keys are merged by the function. */
	public Map<S, T> toMap(java.util.function.BinaryOperator<T> merge) {
		Map<S, T> result = new java.util.LinkedHashMap<>();
		for (int i = 0; i < size(); i++) {
			S key = firstList.get(i);
			T value = secondList.get(i);
			result.put(key, result.containsKey(key) ? merge.apply(result.get(key), value) : value);
		}
		return result;
	}

	/** Calls the action for each pair. */
	public void forEach(BiConsumer<? super S, ? super T> action) {
		for (int i = 0; i < size(); i++) {
			action.accept(firstList.get(i), secondList.get(i));
		}
	}

	@Override
	public Iterator<Pair<S, T>> iterator() {
		return new Iterator<>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public Pair<S, T> next() {
				Pair<S, T> pair = new Pair<>(firstList.get(index), secondList.get(index));
				index++;
				return pair;
			}
		};
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PairList && firstList.equals(((PairList<?, ?>) other).firstList)
				&& secondList.equals(((PairList<?, ?>) other).secondList);
	}

	@Override
	public int hashCode() {
		return 31 * firstList.hashCode() + secondList.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < size(); i++) {
			result.append(i == 0 ? "" : ", ").append('(').append(firstList.get(i)).append(", ")
					.append(secondList.get(i)).append(')');
		}
		return result.append(']').toString();
	}

	/** Removes all pairs. */
	public void clear() {
		firstList.clear();
		secondList.clear();
	}

	/** Returns whether any pair matches the predicate. */
	public boolean anyMatch(BiPredicate<? super S, ? super T> predicate) {
		for (int i = 0; i < size(); i++) {
			if (predicate.test(firstList.get(i), secondList.get(i))) {
				return true;
			}
		}
		return false;
	}

	/** Returns the pairs that match the predicate. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> predicate) {
		PairList<S, T> result = new PairList<>();
		for (int i = 0; i < size(); i++) {
			if (predicate.test(firstList.get(i), secondList.get(i))) {
				result.add(firstList.get(i), secondList.get(i));
			}
		}
		return result;
	}

	/** Returns the index of the first pair whose first value equals the given one. */
	public Optional<Integer> indexOfFirst(S first) {
		int index = firstList.indexOf(first);
		if (index < 0) {
			return Optional.empty();
		}
		return Optional.of(index);
	}

	/** Returns a list with first and second values swapped. */
	public PairList<T, S> inverse() {
		PairList<T, S> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(secondList.get(i), firstList.get(i));
		}
		return result;
	}

	/** Returns a list of the mapped values. */
	public <S2, T2> PairList<S2, T2> map(Function<? super S, ? extends S2> firstMapper,
			Function<? super T, ? extends T2> secondMapper) {
		PairList<S2, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstMapper.apply(firstList.get(i)), secondMapper.apply(secondList.get(i)));
		}
		return result;
	}

	/** Returns a list with the first values mapped. */
	public <S2> PairList<S2, T> mapFirst(Function<? super S, ? extends S2> mapper) {
		return map(mapper, Function.identity());
	}

	/** Returns a list with the second values mapped. */
	public <T2> PairList<S, T2> mapSecond(Function<? super T, ? extends T2> mapper) {
		return map(Function.identity(), mapper);
	}

	/** Returns a list of the mapped values; the mappers may throw. */
	public <S2, T2, E extends Exception> PairList<S2, T2> mapWithException(
			CollectionUtils.FunctionWithException<? super S, ? extends S2, ? extends E> firstMapper,
			CollectionUtils.FunctionWithException<? super T, ? extends T2, ? extends E> secondMapper) throws E {
		PairList<S2, T2> result = new PairList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(firstMapper.apply(firstList.get(i)), secondMapper.apply(secondList.get(i)));
		}
		return result;
	}

	/** Sorts the pairs with the comparator. */
	public void sort(Comparator<? super Pair<S, T>> comparator) {
		List<Pair<S, T>> pairs = toList();
		pairs.sort(comparator);
		clear();
		for (Pair<S, T> pair : pairs) {
			add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Returns a stream of the pairs. */
	public Stream<Pair<S, T>> stream() {
		return toList().stream();
	}

	/** Returns a new list of the pairs. */
	public List<Pair<S, T>> toList() {
		List<Pair<S, T>> result = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			result.add(new Pair<>(firstList.get(i), secondList.get(i)));
		}
		return result;
	}

	/** Replaces the first value at the index. */
	public void setFirst(int index, S first) {
		firstList.set(index, first);
	}

	/** Replaces the second value at the index. */
	public void setSecond(int index, T second) {
		secondList.set(index, second);
	}
}
