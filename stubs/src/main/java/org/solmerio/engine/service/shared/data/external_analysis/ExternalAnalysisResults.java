// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The stored external analysis results of one element, grouped by the (canonical) name of their type. */
public class ExternalAnalysisResults implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The results by canonical name of their type. */
	private final Map<String, List<ExternalAnalysisResult<?>>> results = new HashMap<>();

	/** Creates the results of the given ones. */
	public ExternalAnalysisResults(ExternalAnalysisResult<?>... results) {
		for (ExternalAnalysisResult<?> result : results) {
			addResult(result);
		}
	}

	/** Adds a result. */
	public void addResult(ExternalAnalysisResult<?> result) {
		results.computeIfAbsent(result.getClass().getCanonicalName(), name -> new ArrayList<>()).add(result);
	}

	/** Returns the results of the type. */
	public <T extends ExternalAnalysisResult<?>> List<T> getByType(Class<T> type) {
		List<T> typed = new ArrayList<>();
		for (ExternalAnalysisResult<?> result : results.getOrDefault(type.getCanonicalName(),
				Collections.emptyList())) {
			typed.add(type.cast(result));
		}
		return typed;
	}

	/** Runs the action on each result of the type. */
	public <T extends ExternalAnalysisResult<?>> void executeOnType(Class<T> type, Consumer<? super T> action) {
		getByType(type).forEach(action);
	}

	/** Removes the results of the type the predicate holds for. */
	public <T extends ExternalAnalysisResult<?>> void removeIfType(Class<T> type, Predicate<? super T> predicate) {
		List<ExternalAnalysisResult<?>> ofType = results.get(type.getCanonicalName());
		if (ofType == null) {
			return;
		}
		ofType.removeIf(result -> predicate.test(type.cast(result)));
		if (ofType.isEmpty()) {
			results.remove(type.getCanonicalName());
		}
	}

	/** Replaces several results of the type by one, merged with the merger. */
	public <T extends ExternalAnalysisResult<?>> void mergeResultsOfType(Class<T> type, BinaryOperator<T> merger) {
		List<T> ofType = getByType(type);
		if (ofType.size() > 1) {
			results.put(type.getCanonicalName(), new ArrayList<>(List.of(ofType.stream().reduce(merger).get())));
		}
	}

	/** Returns the canonical names of the types of the results. */
	public Set<String> getCanonicalTypeNames() {
		return results.keySet();
	}

	/** Returns whether there are no results. */
	public boolean isEmpty() {
		return results.isEmpty();
	}
}
