package com.melnevo.index.migration.v86_external_report_import;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Holds a {@link List} of {@link V86ExternalAnalysisImportInfo} providing means
 * to add and retrieve values matching a given type, by the {@link #filterByType}.
 * It also provides {@link Iterable} functionality over all existing entries.
 */
public class V86ExternalAnalysisImportInfos implements Serializable, Iterable<V86ExternalAnalysisImportInfo<?>> {

	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept and duplicates are allowed, so the iteration order is the order of
	 * adding.
	 */
	private final List<V86ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/** Constructor. */
	public V86ExternalAnalysisImportInfos() {
		// nothing to do here
	}

	/** Constructor. */
	public V86ExternalAnalysisImportInfos(List<V86ExternalAnalysisImportInfo<?>> infos) {
		// The given list is copied, so later changes to it do not affect this container.
		this.infos.addAll(infos);
	}

	/** Constructor. */
	public V86ExternalAnalysisImportInfos(
			V86ExternalAnalysisImportInfo<?>... infos) {
		this(Arrays.<V86ExternalAnalysisImportInfo<?>> asList(infos));
	}

	/** Access the {@link #infos}. */
	public UnmodifiableList<V86ExternalAnalysisImportInfo<?>> getInfos() {
		// The view is read-only, so all changes go through the add and remove methods.
		return CollectionUtils.asUnmodifiable(infos);
	}

	/** Removes all infos that match the specified predicate. */
	public void removeIf(Predicate<? super V86ExternalAnalysisImportInfo<?>> removalPredicate) {
		infos.removeIf(removalPredicate);
	}

	/** Adds the given info to {@link #infos}. */
	public void addInfo(V86ExternalAnalysisImportInfo<?> info) {
		this.infos.add(info);
	}

	/** Adds all {@link #infos} of the other instance. */
	public void addAll(V86ExternalAnalysisImportInfos infosToAdd) {
		// Adding an instance to itself works, since its view is read before the list changes.
		this.infos.addAll(infosToAdd.getInfos());
	}

	/** Returns the info object at the given index. */
	public V86ExternalAnalysisImportInfo<?> getInfo(int index) {
		// Throws IndexOutOfBoundsException outside 0 to size minus 1.
		return this.infos.get(index);
	}

	/**
	 * Filters the {@link #infos} so that only the info objects of the same
	 * class, or sub class of, the given classType are returned.
	 */
	public <T extends V86ExternalAnalysisImportInfo<?>> List<T> filterByType(
			Class<T> clazz) {
		// isInstance also matches subclasses, so filtering by the base class returns every info.
		// The result is a new list.
		return CollectionUtils.filterAndMap(infos, clazz::isInstance,
				clazz::cast);
	}

	@Override
	public Iterator<V86ExternalAnalysisImportInfo<?>> iterator() {
		// The iterator is the live list iterator, so its remove operation changes this container.
		return infos.iterator();
	}

	/** See {@link List#isEmpty()}. */
	public boolean isEmpty() {
		return infos.isEmpty();
	}
}
