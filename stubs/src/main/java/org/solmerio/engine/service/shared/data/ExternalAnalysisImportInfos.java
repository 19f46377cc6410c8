// Stand-in for the host engine's org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** The import infos of one upload (e.g. of one report), each about one uniform path. */
public class ExternalAnalysisImportInfos implements Serializable, Iterable<ExternalAnalysisImportInfo<?>> {

	private static final long serialVersionUID = 1L;

	/** The infos. */
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/** Creates the infos of the given ones. */
	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>... infos) {
		this(Arrays.asList(infos));
	}

	/** Creates the infos of the given ones. */
	public ExternalAnalysisImportInfos(Collection<? extends ExternalAnalysisImportInfo<?>> infos) {
		this.infos.addAll(infos);
	}

	/** Adds an info. */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/** Returns the infos, in the order they were added. */
	public List<ExternalAnalysisImportInfo<?>> getInfos() {
		return infos;
	}

	/** Returns the infos of the type (or its subtypes). */
	public <I> List<I> filterByType(Class<I> type) {
		List<I> result = new ArrayList<>();
		for (ExternalAnalysisImportInfo<?> info : infos) {
			if (type.isInstance(info)) {
				result.add(type.cast(info));
			}
		}
		return result;
	}

	/** Removes the infos the predicate holds for. */
	public void removeIf(Predicate<? super ExternalAnalysisImportInfo<?>> predicate) {
		infos.removeIf(predicate);
	}

	/** Returns the uniform paths the infos are about, in the order of the infos. */
	public Set<String> getContainedPaths() {
		Set<String> paths = new LinkedHashSet<>();
		for (ExternalAnalysisImportInfo<?> info : infos) {
			paths.add(info.getUniformPath());
		}
		return paths;
	}

	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		return infos.iterator();
	}

	/** Returns whether there are no infos. */
	public boolean isEmpty() {
		return infos.isEmpty();
	}
}
