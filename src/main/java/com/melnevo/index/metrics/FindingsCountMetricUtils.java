/*
 * Turns tracked findings grouped by uniform path into per-path metric values and writes them to a
 * metrics index. createPathToFindingsMap builds the path-to-findings SetMap from the tracked
 * findings index. persistMetrics first removes the metrics of deleted paths. collectFindingsData
 * then splits each remaining path's findings into blacklisted and not blacklisted ones and fills a
 * FindingsData accumulator per metric category. Each category's counts, summaries and blacklist
 * counts are then written under that category's own metric ids, and a new FindingsData is built on
 * each call, so nothing carries over between calls.
 */
package com.melnevo.index.metrics;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.analyses.EMetricCategory;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class FindingsCountMetricUtils {
    /**
     * Creates a map of uniform paths (key) to findings (value) for each given file at the given index.
     */
    public static SetMap<UniformPath, TrackedFinding> createPathToFindingsMap(
            TrackedFindingsIndex trackedFindingsIndex, List<UniformPath> affectedPaths)
            throws StorageException {
        // The identity hash set compares findings by reference, so two equal but distinct finding
        // objects both stay in a path's set.
        SetMap<UniformPath, TrackedFinding> uniformPathToTrackedFindings =
                new SetMap<>(SetMap.ESetFactory.IDENTITY_HASHSET);
        // The returned list is read by the same index as affectedPaths. A null entry is skipped,
        // so a path without findings gets no key in the map.
        List<ArrayList<TrackedFinding>> trackedFindings = trackedFindingsIndex.getValuesForUniformPaths(affectedPaths);
        for (int i = 0; i < affectedPaths.size(); i++) {
            if (trackedFindings.get(i) != null) {
                uniformPathToTrackedFindings.addAll(affectedPaths.get(i), trackedFindings.get(i));
            }
        }
        return uniformPathToTrackedFindings;
    }

    /**
     * Persists findings counts, blacklist counts, and total findings blacklist counts for the given findings.
     *
     * @param deletedKeys                       uniform paths for which no longer metrics are persisted
     * @param findingsToPersistForUniformPath   maps the uniform path used as metrics resource (key) to the findings
     *                                          that match the resource uniform path
     */
    public static void persistMetrics(MetricsIndex metricsIndex, FindingBlacklistIndex blacklistIndex, Set<UniformPath> deletedKeys,
                                SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath)
            throws StorageException {
        // Removal happens before any values are written, and collectFindingsData also skips
        // deleted paths, so no metric is re-added for a path removed here.
        metricsIndex.removeEntriesForUniformPaths(deletedKeys, EMetricCategory.ALL_IDS);

        FindingsData findingsData = collectFindingsData(deletedKeys, blacklistIndex, findingsToPersistForUniformPath);

        for (EMetricCategory metricsCategory : EMetricCategory.values()) {
            metricsIndex.setValuesForUniformPaths(findingsData.getFindingsCount(metricsCategory),
                                                  metricsCategory.getFindingsCountId());
            metricsIndex.setValuesForUniformPaths(findingsData.getFindingSummary(metricsCategory),
                                                  metricsCategory.getFindingsSummaryId());
            metricsIndex.setValuesForUniformPaths(findingsData.getBlacklistCount(metricsCategory, EFindingBlacklistType.TOLERATION),
                                                  metricsCategory.getToleratedBlacklistCountId());
            metricsIndex.setValuesForUniformPaths(findingsData.getBlacklistCount(metricsCategory, EFindingBlacklistType.FALSE_POSITIVE),
                                                  metricsCategory.getFalsePositiveBlacklistCountId());
            metricsIndex.setValuesForUniformPaths(findingsData.getCompleteBlacklistCount(metricsCategory),
                                                  metricsCategory.getCompleteBlacklistCountId());
        }
    }

    private static FindingsData collectFindingsData(Set<UniformPath> deletedKeys, FindingBlacklistIndex blacklistIndex,
                                             SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath)
            throws StorageException {
        // The blacklist keys are copied into a HashSet so each finding id is a constant-time
        // lookup; the blacklist info itself is fetched per blacklisted finding.
        Set<String> blacklistedFindingIds = new HashSet<>(blacklistIndex.getAllKeys());
        FindingsData findingsData = new FindingsData();
        for (UniformPath key : findingsToPersistForUniformPath.getKeys()) {
            if (deletedKeys.contains(key)) {
                continue;
            }

            // Unlike the identity set built earlier, this HashSet relies on the equals and
            // hashCode of TrackedFinding.
            Set<TrackedFinding> findings = new HashSet<TrackedFinding>();
            Map<TrackedFinding, FindingBlacklistInfo> blacklistedFindings = new HashMap<TrackedFinding, FindingBlacklistInfo>();
            for (TrackedFinding finding : findingsToPersistForUniformPath.getCollection(key)) {
                if (blacklistedFindingIds.contains(finding.getId())) {
                    blacklistedFindings.put(finding, blacklistIndex.getValue(finding.getId()));
                } else {
                    findings.add(finding);
                }
            }
            // Every category gets a value for every remaining path, even when no finding matches,
            // so a path with no red findings is written with a red count of 0 rather than left
            // without a value.
            for (EMetricCategory metricsCategory : EMetricCategory.values()) {
                List<TrackedFinding> findingsForCategory = CollectionUtils.filter(findings,
                        hasCategory(metricsCategory));

                findingsData.addFindingCount(metricsCategory, key, findingsForCategory.size());
                findingsData.addFindingSummary(metricsCategory, key, createFindingsSummary(findingsForCategory));

                // Groups this category's blacklisted findings by blacklist type. Types with no
                // findings are absent from the map, which is why getOrDefault with 0 is used
                // below. For example, two tolerated findings and one false positive give
                // TOLERATION=2 and FALSE_POSITIVE=1.
                Map<EFindingBlacklistType, Long> blacklistCount =
                        blacklistedFindings.entrySet().stream().filter(CollectionUtils.onKey(hasCategory(metricsCategory)))
                                           .collect(Collectors.groupingBy(
                                                   pair -> pair.getValue().getType(), Collectors.counting()));

                for (EFindingBlacklistType blacklistType : EFindingBlacklistType.values()) {
                    findingsData.addBlacklistCount(metricsCategory, blacklistType, key, blacklistCount.getOrDefault(blacklistType, 0L));
                }
            }
        }
        return findingsData;
    }

    private static Predicate<TrackedFinding> hasCategory(EMetricCategory metricCategory) {
        // The ALL category accepts every finding; any other category matches findings whose
        // assessment equals the category's traffic light color.
        if (metricCategory == EMetricCategory.ALL) {
            return ignored -> true;
        } else {
            return hasColor(metricCategory.getTrafficLightColor());
        }
    }

    private static Predicate<TrackedFinding> hasColor(ETrafficLightColor trafficLightColor) {
        return finding -> finding.getAssessment() == trafficLightColor;
    }

    /**
     * Counts findings per category name, so two findings in one category and one in another give
     * counts of 2 and 1.
     */
    private static CounterSet<String> createFindingsSummary(List<TrackedFinding> findings) {
        CounterSet<String> summary = new CounterSet<String>();
        findings.forEach(finding -> summary.inc(finding.getCategoryName()));
        return summary;
    }

    /**
     * Accumulates per-category values keyed by uniform path. The add methods merge repeated
     * entries for the same path by summing, although collectFindingsData adds each path only once
     * per category.
     */
    private static final class FindingsData {
        private final Map<EMetricCategory, Map<UniformPath, Double>> findingsCounts;
        private final Map<EMetricCategory, Map<UniformPath, CounterSet<String>>> findingsSummaries;

        private final Map<EMetricCategory, Map<EFindingBlacklistType, Map<UniformPath, Double>>> blacklistCounts;

        private FindingsData() {
            findingsCounts = new HashMap<EMetricCategory, Map<UniformPath, Double>>();
            findingsSummaries = new HashMap<EMetricCategory, Map<UniformPath, CounterSet<String>>>();
            blacklistCounts = new HashMap<EMetricCategory, Map<EFindingBlacklistType, Map<UniformPath, Double>>>();
        }

        void addFindingCount(EMetricCategory metricCategory, UniformPath uniformPath, double count) {
            findingsCounts.computeIfAbsent(metricCategory, ignored -> new HashMap<>())
                          .merge(uniformPath, count, Double::sum);
        }

        /**
         * Copies the category's path map into a PairList. A category that was never filled yields
         * an empty list, so nothing is written for it.
         */
        PairList<UniformPath, Double> getFindingsCount(EMetricCategory metricCategory) {
            return Optional.ofNullable(findingsCounts.get(metricCategory)).map(PairList::new)
                           .orElseGet(PairList::emptyPairList);
        }

        /**
         * When the path already has a summary, the new counter set is added into the existing one
         * in place and that object is kept.
         */
        void addFindingSummary(EMetricCategory metricCategory, UniformPath uniformPath, CounterSet counterSet) {
            findingsSummaries.computeIfAbsent(metricCategory, ignored -> new HashMap<>())
                             .merge(uniformPath, counterSet, (c1, c2) -> {
                                 c1.add(c2);
                                 return c1;
                             });
        }

        PairList<UniformPath, CounterSet<String>> getFindingSummary(EMetricCategory metricCategory) {
            return Optional.ofNullable(findingsSummaries.get(metricCategory)).map(PairList::new)
                           .orElseGet(PairList::emptyPairList);
        }

        void addBlacklistCount(EMetricCategory metricCategory, EFindingBlacklistType blacklistType, UniformPath uniformPath, double count) {
            // The outer map is keyed by category and the inner EnumMap by blacklist type, each
            // created the first time it is needed.
            blacklistCounts.computeIfAbsent(metricCategory, ignored -> new EnumMap<>(EFindingBlacklistType.class))
                           .computeIfAbsent(blacklistType, ignored -> new HashMap<>())
                           .merge(uniformPath, count, Double::sum);
        }

        /**
         * Returns an empty list if either the category or the blacklist type has no entries.
         */
        PairList<UniformPath, Double> getBlacklistCount(EMetricCategory metricCategory, EFindingBlacklistType blacklistType) {
            return Optional.ofNullable(blacklistCounts.get(metricCategory))
                           .map(m -> m.get(blacklistType))
                           .map(PairList::new)
                           .orElseGet(PairList::emptyPairList);
        }

        /**
         * Sums the per-type maps of a category path by path. For example, a path with 2 tolerated
         * and 1 false-positive finding gets 3. With no types, reduce yields an empty Optional and
         * thus an empty list.
         */
        PairList<UniformPath, Double> getCompleteBlacklistCount(EMetricCategory metricCategory) {
            return blacklistCounts.getOrDefault(metricCategory, Collections.emptyMap())
                                  .values()
                                  .stream()
                                  .reduce(combineMaps(Double::sum))
                                  .map(PairList::new)
                                  .orElseGet(PairList::emptyPairList);
        }

        /**
         * Each combination builds a new map from a copy of m1, so neither input map is changed. A
         * key found in only one map keeps its value, and a key found in both gets the combined
         * value.
         */
        private static <K, V> BinaryOperator<Map<K, V>> combineMaps(
                BiFunction<? super V, ? super V, ? extends V> valueCombiner) {
            return (m1, m2) -> {
                Map<K, V> result = new HashMap<>(m1);
                for (Map.Entry<K, V> kvEntry : m2.entrySet()) {
                    result.merge(kvEntry.getKey(), kvEntry.getValue(), valueCombiner);
                }
                return result;
            };
        }
    }
}
