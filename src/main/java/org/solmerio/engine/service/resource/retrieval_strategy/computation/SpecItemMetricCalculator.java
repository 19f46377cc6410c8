/*
 * Static helpers derive test metrics for spec items from per-item lists of code references. The
 * lists are positional: entry i belongs to the i-th spec item, and a null entry stands for an item
 * without references. The count from computeTestedItemsCount can serve as the numerator of
 * computeSpecItemCoverageMetric.
 */
package org.solmerio.engine.service.resource.retrieval_strategy.computation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;

/** Calculates metrics for Spec-Items. */
public class SpecItemMetricCalculator {

	/**
	 * Computes {@link ESpecItemMetric#TEST_COUNT}
	 */
	public static long computeSpecItemTestCountMetric(List<ArrayList<SpecItemCodeReference>> codeReferences) {
		// Null lists are skipped and every test reference is counted, so an item with two test
		// references adds 2.
		return codeReferences.stream()
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.filter(SpecItemCodeReference::isTestReference)
				.count();
	}

	/**
	 * We consider a spec-item to be tested if it has at least one test reference.
	 */
	public static int computeTestedItemsCount(List<String> specItemIds, List<ArrayList<SpecItemCodeReference>> codeReferences) {
		int testedItemsCount = 0;
		// Bounded by specItemIds, so codeReferences needs at least as many entries or get throws.
		for (int i = 0; i < specItemIds.size(); i++) {
			List<SpecItemCodeReference> itemCodeReferences = codeReferences.get(i);
			if (itemCodeReferences != null) {
				// findFirst stops at the first test reference, so each item counts at most once.
				Optional<SpecItemCodeReference> testReference = itemCodeReferences
						.stream().filter(SpecItemCodeReference::isTestReference).findFirst();
				if (testReference.isPresent()) {
					testedItemsCount++;
				}
			}
		}
		return testedItemsCount;
	}

	/**
	 * Calculates {@link ESpecItemMetric#SPEC_ITEM_COVERAGE}.
	 */
	public static double computeSpecItemCoverageMetric(int testedSpecItemCount, int totalSpecItemCount) {
		// Guards against division by zero; no items means coverage 0.
		if (totalSpecItemCount == 0) {
			return 0;
		}
		// Casting first keeps the fraction, e.g. 3 of 4 gives 0.75 instead of 0.
		return (double) testedSpecItemCount / totalSpecItemCount;
	}
}
