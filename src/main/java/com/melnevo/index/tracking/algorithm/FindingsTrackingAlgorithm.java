/*
 * Pairs baseline findings from one or more branches with findings of the changed state, so each
 * returned pair says which old finding a new one continues. performTracking loads the content of
 * every referenced file into TrackedElements, wraps findings with their element and branch index,
 * and links each changed element to its baseline peer per branch using the element history at this
 * commit. Findings are then grouped by type, tracking group and external ID, and inside each group
 * split by location kind. Element and qualified-name locations are joined by string keys, while
 * text-region findings pass through the matching strategies in order. The element maps filled by
 * performTracking are state that the later steps read.
 */
package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Finding tracking algorithm. Matches baseline findings of one or more branches to changed findings.
 */

public class FindingsTrackingAlgorithm {

    /**
     * The finding property holding an external ID, which becomes part of the cluster key.
     */
    public static final String EXTERNAL_ID_PROPERTY = "external-id";

    /**
     * One map per branch, at the same index as baselineContentIndexesByBranch, from uniform path
     * to the element loaded from that branch's content index; filled by performTracking.
     */
    private final List<Map<String, TrackedElement>> baselineElementsByBranch = new ArrayList<>();
    /**
     * Elements of the changed findings keyed by uniform path; filled at the start of
     * performTracking, even when it then returns early, and handed out as the live map by
     * getChangedElements.
     */
    private final Map<String, TrackedElement> changedElements = new HashMap<>();

    private final TokenElementIndex changedContentIndex;
    private final Map<String, String> trackingGroupNameByPartition;
    private final List<TokenElementIndex> baselineContentIndexesByBranch;
    private final CommitDescriptor commit;
    private final ElementHistoryIndex historyIndex;
    /**
     * Taken from the number of baseline content indexes; every per-branch loop runs over this
     * count, so the baseline findings list passed to performTracking needs at least this many
     * entries.
     */
    private final int numberOfBranches;
    /**
     * Strategies for text-region findings, in the order of the factories given to the constructor;
     * that order decides which strategy gets the first chance at each finding.
     */
    private final List<TrackedFindingContextMatchingStrategyBase> matchingStrategies = new ArrayList<>();
    private final IProfilingMonitor profilingMonitor;

    /**
     * Instantiates a new tracking algorithm with the default matching strategies.
     */
    public static FindingsTrackingAlgorithm createTrackingAlgorithm(CommitDescriptor commit, Map<String, String> trackingGroupNameByPartition, TokenElementIndex changedContentIndex, List<TokenElementIndex> baselineContentIndexes, ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor) {
        // Strategy order: diff-based first, then exact same-file, exact cross-file, external
        // findings, and approximate matching last, so later strategies only see findings the
        // earlier ones left unmatched.
        return new FindingsTrackingAlgorithm(commit, trackingGroupNameByPartition, changedContentIndex, baselineContentIndexes,
                historyIndex, profilingMonitor, DiffBasedMatchingStrategy::new, SameFileExactMatchingStrategy::new,
                CrossFileExactMatchingStrategy::new, ExternalFindingsMatchingStrategy::new, ApproximateMatchingStrategy::new);
    }

    /**
     * This is an internal constructor. Use {@link #createTrackingAlgorithm(CommitDescriptor, Map, TokenElementIndex, List, ElementHistoryIndex, IProfilingMonitor)}
     * instead.
     */
    private FindingsTrackingAlgorithm(CommitDescriptor commit, Map<String, String> trackingGroupNameByPartition, TokenElementIndex changedContentIndex, List<TokenElementIndex> baselineContentIndexesByBranch, ElementHistoryIndex historyIndex, IProfilingMonitor profilingMonitor, ITrackingStrategyFactory... trackingStrategyFactories) {
        this.commit = commit;
        this.trackingGroupNameByPartition = trackingGroupNameByPartition;
        this.changedContentIndex = changedContentIndex;
        this.baselineContentIndexesByBranch = baselineContentIndexesByBranch;
        this.numberOfBranches = baselineContentIndexesByBranch.size();
        this.historyIndex = historyIndex;
        this.profilingMonitor = profilingMonitor;
        // With the constructor references passed by createTrackingAlgorithm, each algorithm
        // instance gets its own strategy objects.
        for (ITrackingStrategyFactory trackingStrategyFactory : trackingStrategyFactories) {
            this.matchingStrategies.add(trackingStrategyFactory.create());
        }
    }

    /**
     * Returns the live map, not a copy; it stays empty until performTracking has run.
     */
    public Map<String, TrackedElement> getChangedElements() {
        return changedElements;
    }

    /**
     * Clusters findings by their cluster key.
     */
    private ListMap<String, TrackedFindingWithContext> clusterFindings(Collection<TrackedFindingWithContext> findings) {
        // Findings with equal cluster keys land in the same list in iteration order; only findings
        // within the same cluster are ever compared.
        ListMap<String, TrackedFindingWithContext> result = new ListMap<>();
        for (TrackedFindingWithContext finding : findings) {
            result.add(getClusterKey(finding.getFinding()), finding);
        }
        return result;
    }

    /**
     * Splits both clusters by location kind and tracks each kind only against the same kind, so an
     * element-location finding never pairs with a text-region finding. The three kinds use
     * disjoint lists, so their order only affects the order of the result pairs. A kind missing on
     * either side is skipped.
     */
    private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTracking(List<TrackedFindingWithContext> baselineCluster, List<TrackedFindingWithContext> changedCluster) {
        PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

        List<TrackedFindingWithContext> baselineElementLocationFindings = new ArrayList<>();
        List<TrackedFindingWithContext> baselineTextRegionLocationFindings = new ArrayList<>();
        List<TrackedFindingWithContext> baselineQualifiedNameLocationFindings = new ArrayList<>();

        splitFindings(baselineCluster, baselineElementLocationFindings, baselineTextRegionLocationFindings,
                baselineQualifiedNameLocationFindings);

        List<TrackedFindingWithContext> changedElementLocationFindings = new ArrayList<>();
        List<TrackedFindingWithContext> changedTextRegionLocationFindings = new ArrayList<>();
        List<TrackedFindingWithContext> changedQualifiedNameLocationFindings = new ArrayList<>();

        splitFindings(changedCluster, changedElementLocationFindings, changedTextRegionLocationFindings,
                changedQualifiedNameLocationFindings);

        if (!baselineElementLocationFindings.isEmpty() && !changedElementLocationFindings.isEmpty()) {
            trackingResult.addAll(performClusteredTrackingForElementLocation(baselineElementLocationFindings,
                    changedElementLocationFindings));
        }

        if (!baselineQualifiedNameLocationFindings.isEmpty() && !changedQualifiedNameLocationFindings.isEmpty()) {
            trackingResult.addAll(
                    performClusteredTrackingForQualifiedNameLocation(
                            baselineQualifiedNameLocationFindings,
                            changedQualifiedNameLocationFindings));
        }
        if (!baselineTextRegionLocationFindings.isEmpty() && !changedTextRegionLocationFindings.isEmpty()) {
            trackingResult.addAll(
                    performClusteredTrackingForTextRegionLocation(
                            baselineTextRegionLocationFindings,
                            changedTextRegionLocationFindings));
        }
        return trackingResult;

    }

    private static void splitFindings(List<TrackedFindingWithContext> findings,
                                      List<TrackedFindingWithContext> elementLocationFindings,
                                      List<TrackedFindingWithContext> textRegionLocationFindings,
                                      List<TrackedFindingWithContext> qualifiedNameLocationFindings) {
        for (TrackedFindingWithContext findingWithContext : findings) {
            ElementLocation location = findingWithContext.getFinding().getLocation();
            // Qualified-name locations are tested before text regions; any location that is
            // neither goes to the element-location list.
            if (location instanceof QualifiedNameLocation) {
                qualifiedNameLocationFindings.add(findingWithContext);
            } else if (location instanceof TextRegionLocation) {
                textRegionLocationFindings.add(findingWithContext);
            } else {
                elementLocationFindings.add(findingWithContext);
            }
        }
    }

    /**
     * Builds the cluster key of a finding for later joining existing or disappeared findings with newly reported ones
     *
     * @param finding which a cluster key will get calculated
     * @return returns the generated key
     */
    private String getClusterKey(TrackedFinding finding) {
        String partition = finding.getFindingIndexPartition();
        // Key is type ID, tracking group and, if present, external ID joined by colons. A
        // partition without a tracking group stands for itself: type T in partition p1 mapped to
        // group g gives T:g, with external ID 42 it gives T:g:42, and an unmapped partition p2
        // gives T:p2. Partitions sharing a group thus track against each other.
        String clusterKey = finding.getTypeId() + ":" + trackingGroupNameByPartition
                .getOrDefault(partition, partition);
        Object externalId = finding.getProperties().get(EXTERNAL_ID_PROPERTY);
        if (externalId != null) {
            clusterKey += ":" + externalId;
        }

        return clusterKey;
    }

    /**
     * Performs the Tracking.
     *
     * @param changedFindings        collection of changed findings.
     * @param baselineFindingsForAllBranches baseline findings, one collection per branch.
     * @return pairs of matched baseline and changed findings
     */
    public PairList<TrackedFindingWithContext, TrackedFindingWithContext> performTracking(
            List<Collection<TrackedFinding>> baselineFindingsForAllBranches, Collection<TrackedFinding> changedFindings)
            throws StorageException {
        // Loaded before the empty check so getChangedElements reflects the changed findings even
        // when no tracking happens. Throws StorageException if a finding's file has no content in
        // the changed index.
        changedElements.putAll(loadElements(changedFindings));

        // Nothing can match without findings on both sides; the result is then an empty list.
        if (changedFindings.isEmpty() || baselineFindingsForAllBranches.isEmpty()) {
            return new PairList<>();
        }

        baselineElementsByBranch.addAll(loadElementsForAllBranches(baselineFindingsForAllBranches));

        // Changed findings are wrapped with branch index 0; their per-branch peers are set
        // separately in setPeerElements.
        Set<TrackedFindingWithContext> changedFindingsWithContext = augmentWithContext(new ArrayList<>(changedFindings),
                changedElements, 0);

        Set<TrackedFindingWithContext> allBaselineFindingsWithContext = addContextToFindingsForBranches(
                baselineFindingsForAllBranches, baselineElementsByBranch);

        // Peer links must be set before clustering and matching, since element-location tracking
        // and the strategies' weight providers read them.
        setPeerElements(changedFindingsWithContext, allBaselineFindingsWithContext);

        ListMap<String, TrackedFindingWithContext> clusteredBaselinedFindings = clusterFindings(
                allBaselineFindingsWithContext);
        ListMap<String, TrackedFindingWithContext> clusteredChangedFindings = clusterFindings(
                changedFindingsWithContext);

        PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
        // Only keys present in the baseline are visited; changed clusters without a baseline
        // counterpart produce no pairs, and neither do baseline clusters without changed findings.
        for (String key : clusteredBaselinedFindings.getKeys()) {
            List<TrackedFindingWithContext> baselineCluster = clusteredBaselinedFindings.getCollection(key);
            List<TrackedFindingWithContext> changedCluster = clusteredChangedFindings.getCollection(key);
            if (changedCluster != null && !changedCluster.isEmpty()) {
                trackingResult.addAll(performClusteredTracking(baselineCluster, changedCluster));
            }
        }

        return trackingResult;
    }

    /**
     * Loads elements related to given findings, using the current state of the {@link #changedContentIndex}.
     */
    public Map<String, TrackedElement> loadElements(Collection<TrackedFinding> findings) throws StorageException {
        return loadElements(findings, changedContentIndex);
    }

    /**
     * Sets the peer elements for the changed findings and the baseline findings.
     */
    private void setPeerElements(Set<TrackedFindingWithContext> changedFindingsWithContext, Set<TrackedFindingWithContext> allBaselineFindingsWithContext) throws StorageException {
        // Builds one element mapping per branch and stores each changed finding's baseline peer at
        // that branch's index; the peer is null where the changed element has no mapped baseline
        // element.
        for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
            BidirectionalMap<TrackedElement, TrackedElement> mapping = mapElements(
                    baselineElementsByBranch.get(branchIndex), changedElements);
            int finalBranchIndex = branchIndex;
            changedFindingsWithContext.forEach(
                    finding -> finding.setPeerElementForBranch(mapping.getSecond(finding.getElement()), finalBranchIndex));
            // Baseline findings always store their peer at index 0, because each belongs to
            // exactly one branch. Findings of other branches are skipped here, since their
            // elements are not loaded for this branch.
            Map<String, TrackedElement> branchElements = baselineElementsByBranch.get(branchIndex);
            // Compared by identity, not by path, because the same uniform path can be loaded in
            // several branch maps as separate element objects.
            allBaselineFindingsWithContext.stream()
                    .filter(finding -> branchElements.get(finding.getElement().getUniformPath()) == finding.getElement())
                    .forEach(finding -> finding.setPeerElementForBranch(mapping.getFirst(finding.getElement()), 0));
        }
    }

    /**
     * Merges the wrapped baseline findings of all branches into one set, each tagged with its
     * branch index; findings whose element is missing are dropped by augmentWithContext.
     */
    private Set<TrackedFindingWithContext> addContextToFindingsForBranches(
            List<Collection<TrackedFinding>> baselineFindingsForBranches,
            List<Map<String, TrackedElement>> baselineElementsForBranches) {
        Set<TrackedFindingWithContext> allFindingsWithContext = new HashSet<>();
        for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
            List<TrackedFinding> baselineFindingsForBranch = new ArrayList<>(
                    baselineFindingsForBranches.get(branchIndex));
            Map<String, TrackedElement> baselineElementsForBranch = baselineElementsForBranches.get(branchIndex);
            Set<TrackedFindingWithContext> baselineFindingContext = augmentWithContext(baselineFindingsForBranch,
                    baselineElementsForBranch, branchIndex);
            allFindingsWithContext.addAll(baselineFindingContext);
        }
        return allFindingsWithContext;
    }

    private static Set<TrackedFindingWithContext> augmentWithContext(List<TrackedFinding> findings,
                                                                     Map<String, TrackedElement> elementsMap, int branchIndex) {
        // Identity set, so distinct wrapper objects are all kept even if they compare equal.
        Set<TrackedFindingWithContext> result = new IdentityHashSet<>();
        for (TrackedFinding finding : findings) {
            TrackedElement element = elementsMap.get(finding.getLocation().getUniformPath());
            // Text-region findings on an element with no units are dropped; findings of other
            // location kinds are kept whenever their file was loaded.
            if (element != null && (!(finding.getLocation() instanceof TextRegionLocation) || !element.getUnits()
                    .isEmpty())) {
                result.add(new TrackedFindingWithContext(finding, element, branchIndex));
            }
        }
        return result;
    }

    private List<Map<String, TrackedElement>> loadElementsForAllBranches(
            List<Collection<TrackedFinding>> findingsForAllBranches) throws StorageException {
        List<Map<String, TrackedElement>> elementsForAllBranches = new ArrayList<>();
        // Branch i's findings are loaded from branch i's content index, so both lists must line up
        // by index.
        for (int branchIndex = 0; branchIndex < numberOfBranches; branchIndex++) {
            elementsForAllBranches.add(loadElements(findingsForAllBranches.get(branchIndex),
                    baselineContentIndexesByBranch.get(branchIndex)));
        }
        return elementsForAllBranches;
    }

    /**
     * Loads elements related to given findings, using the given content index.
     */
    private static Map<String, TrackedElement> loadElements(Collection<TrackedFinding> findings,
                                                            TokenElementIndex contentIndex) throws StorageException {
        Map<String, TrackedElement> elementsMap = new HashMap<>();

        // We do not expect the same old content to be contained several times in changedContentIndex. Therefore, we use
        // a list of unifiedPaths to get the information.
        List<String> unifiedPaths = findings.stream()
                .map(finding -> finding.getLocation().getUniformPath())
                .distinct()
                .collect(Collectors.toList());
        // The result is read by the same index as unifiedPaths, which the error message uses to
        // name the path; the distinct paths mean each file is read once even when it carries many
        // findings.
        List<TokenElementInfo> elementInfos = contentIndex.getValues(unifiedPaths);
        for (int i = 0; i < elementInfos.size(); i++) {
            TokenElementInfo elementInfo = elementInfos.get(i);
            // A path with findings but no content is an error rather than being skipped, so one
            // missing file aborts the whole load.
            if (elementInfo == null) {
                throw new StorageException("No old content found for " + unifiedPaths.get(i)
                        + " but still had findings in partition " + determinePartition(findings, unifiedPaths.get(i))
                        + "! Most likely this is a block configuration error (missing delete).");
            }
            String uniformPath = elementInfo.getUniformPath();
            // Keyed by the uniform path from the stored info; the element's units come from
            // TrackedUnitUtils.splitElementIntoUnits.
            elementsMap.put(uniformPath,
                    new TrackedElement(uniformPath, TrackedUnitUtils.splitElementIntoUnits(elementInfo)));
        }
        return elementsMap;
    }

    /**
     * Serves the error message only: returns the partition of the first finding on the path, or
     * "unknown" if none matches.
     */
    private static String determinePartition(Collection<TrackedFinding> findings, String uniformPath) {
        for (TrackedFinding finding : findings) {
            if (uniformPath.equals(finding.getLocation().getUniformPath())) {
                return finding.getFindingIndexPartition();
            }
        }
        return "unknown";
    }

    /**
     * Creates a mapping between all baseline elements and existing new elements
     */
    private BidirectionalMap<TrackedElement, TrackedElement> mapElements(Map<String, TrackedElement> baselineElements,
                                                                         Map<String, TrackedElement> changedElements) throws StorageException {
        BidirectionalMap<TrackedElement, TrackedElement> mapping = new BidirectionalMap<>();

        List<String> changedUniformPaths = new ArrayList<>(changedElements.keySet());
        // The history is queried for the changed paths only, and the entries are read back by the
        // same index as changedUniformPaths.
        List<ElementHistoryEntry> historyEntries = historyIndex.getValues(changedUniformPaths, true);

        for (int i = 0; i < changedUniformPaths.size(); i++) {
            String uniformPath = changedUniformPaths.get(i);
            ElementHistoryEntry historyEntry = historyEntries.get(i);
            String baselineUniformPath = uniformPath;
            ERepositoryChangeType changeType = historyEntry.getChangeType();
            // Only a change recorded at this commit's timestamp can redirect the path: an
            // ORIGIN_CHANGE looks up the origin path in the baseline, so a file now at b/X.java
            // with origin a/X.java is mapped to a/X.java. Edits, uploads and additions keep the
            // same path; any other type at this timestamp fails the assertion.
            if (historyEntry.getTimestamp() == commit.getTimestamp()) {
                switch (changeType) {
                    case EDIT:
                    case EXTERNAL_ANALYSIS_UPLOAD:
                    case ADD:
                        break;
                    case ORIGIN_CHANGE:
                        baselineUniformPath = historyEntry.getOriginPath();
                        break;
                    default:
                        CCSMAssert.fail("Delete or unknown change type encountered!");
                        break;
                }
            }

            TrackedElement baselineElement = baselineElements.get(baselineUniformPath);
            // A baseline element keeps the first changed element mapped to it, except that an EDIT
            // always takes it over. Since changed paths come from a HashMap in no fixed order,
            // this lets the edited file at that path win over, for example, a file whose origin
            // was that path.
            if (baselineElement != null
                    && (mapping.getFirst(baselineElement) == null || changeType == ERepositoryChangeType.EDIT)) {
                // Stored as changed element first and baseline element second; setPeerElements
                // uses getSecond to get a changed element's baseline peer and getFirst to get a
                // baseline element's changed peer.
                mapping.put(changedElements.get(uniformPath), baselineElement);
            }
        }
        return mapping;
    }

    /**
     * Creates for all existing findings their associated new findings
     */
    private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForElementLocation(
            List<TrackedFindingWithContext> baselineCluster,
            List<TrackedFindingWithContext> changedCluster) {
        PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

        // Keyed by baseline path plus normalized message; if two baseline findings share a key,
        // the later one overwrites the earlier, which then cannot be matched here.
        Map<String, TrackedFindingWithContext> findingForElementLocation = new HashMap<>();

        for (TrackedFindingWithContext baselineFinding : baselineCluster) {
            findingForElementLocation.put(getElementLocationMappingKey(baselineFinding.getFinding().getLocation()
                    .getUniformPath(), baselineFinding.getFinding()), baselineFinding);
        }

        for (TrackedFindingWithContext changedFinding : changedCluster) {
            TrackedElement changedElement = changedElements
                    .get(changedFinding.getFinding().getLocation().getUniformPath());
            // A changed finding whose file was not loaded has no usable element and is skipped.
            if (changedElement == null) {
                continue;
            }

            // Tries the branches in order 0, 1, and so on, and takes the first whose peer element
            // path, combined with the changed finding's normalized message, names an unmatched
            // baseline finding. For a file renamed from a/X.java to b/X.java the peer path
            // a/X.java is used, so the key starts with a/X.java.
            Optional<String> baselineElementLocation = IntStream.range(0, numberOfBranches)
                    .mapToObj(changedFinding::getPeerElementForBranch)
                    .filter(Objects::nonNull)
                    .map(peerElement -> getElementLocationMappingKey(peerElement.getUniformPath(),
                            changedFinding.getFinding()))
                    .filter(findingForElementLocation::containsKey)
                    .findFirst();

            if (baselineElementLocation.isEmpty()) {
                continue;
            }

            // Removing the entry makes the match one-to-one: a later changed finding with the same
            // key cannot take this baseline finding.
            trackingResult.add(findingForElementLocation.remove(baselineElementLocation.get()), changedFinding);
        }

        return trackingResult;
    }

    /**
     * Creates for all existing Qualified name locations their associated new findings
     */
    private static PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForQualifiedNameLocation(
            List<TrackedFindingWithContext> baselineCluster,
            List<TrackedFindingWithContext> changedCluster) {
        PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

        // Same approach as for element locations, but the key uses the finding's own path and
        // qualified name, so no rename mapping through peer elements applies; duplicate keys keep
        // the last baseline finding.
        Map<String, TrackedFindingWithContext> findingForElementLocation = new HashMap<>();

        for (TrackedFindingWithContext baselineFinding : baselineCluster) {
            findingForElementLocation.put(
                    getQualifiedNameLocationMappingKey(baselineFinding.getFinding()),
                    baselineFinding);
        }

        for (TrackedFindingWithContext changedFinding : changedCluster) {
            // remove both looks up and consumes the baseline finding, so each baseline finding
            // pairs with at most one changed finding, the first in list order.
            TrackedFindingWithContext baselineFinding = findingForElementLocation
                    .remove(getQualifiedNameLocationMappingKey(changedFinding.getFinding()));

            if (baselineFinding != null) {
                trackingResult.add(baselineFinding, changedFinding);
            }
        }

        return trackingResult;
    }

    /**
     * Gets the mapping key of finding for element location
     */
    private static String getElementLocationMappingKey(String baselineUniformPath, TrackedFinding finding) {
        // For example path a/X.java and normalized message m give the key a/X.java::m.
        return baselineUniformPath + getNormalizedMessageSuffix(finding);
    }

    /**
     * Gets the normalized message suffix
     */
    private static String getNormalizedMessageSuffix(TrackedFinding finding) {
        // Findings whose messages normalize to the same text get the same suffix and can therefore
        // share a mapping key.
        return "::" + FindingDeltaUtils.getNormalizedFindingMessage(finding);
    }

    /**
     * Gets the mapping key of finding for qualified name location
     */
    private static String getQualifiedNameLocationMappingKey(TrackedFinding finding) {
        // Fails the assertion if the location is not a QualifiedNameLocation; the callers pass
        // only findings that splitFindings sorted into that list.
        QualifiedNameLocation qualifiedNameLocation = CCSMAssert
                .checkedCast(finding.getLocation(), QualifiedNameLocation.class);
        return qualifiedNameLocation.getUniformPath() + "::" + qualifiedNameLocation
                .getQualifiedName() + getNormalizedMessageSuffix(finding);
    }

    /**
     * Creates for all existing findings their associated new findings
     */
    private PairList<TrackedFindingWithContext, TrackedFindingWithContext> performClusteredTrackingForTextRegionLocation(
            List<TrackedFindingWithContext> baselineCluster,
            List<TrackedFindingWithContext> changedCluster) {
        PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();

        // Working copies that shrink as strategies match findings; the caller's lists stay
        // unchanged.
        Set<TrackedFindingWithContext> baselineFindingContext = new HashSet<>(baselineCluster);
        Set<TrackedFindingWithContext> changedFindingContext = new HashSet<>(changedCluster);

        for (TrackedFindingContextMatchingStrategyBase matchingStrategy : matchingStrategies) {
            // Once either side is empty no further strategy runs, and no profiling section is
            // opened for it.
            if (!baselineFindingContext.isEmpty() && !changedFindingContext.isEmpty()) {
                profilingMonitor.startProfiling(matchingStrategy.getClass().getSimpleName());

                // Matched findings are removed from the working sets after each strategy, so the
                // next strategy only sees what is still unmatched.
                PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackedFindings = matchingStrategy
                        .performMatching(CollectionUtils.asUnmodifiable(baselineFindingContext),
                                CollectionUtils.asUnmodifiable(changedFindingContext));
                removeTrackedFindings(baselineFindingContext, trackedFindings.getFirstList());
                removeTrackedFindings(changedFindingContext, trackedFindings.getSecondList());
                trackingResult.addAll(trackedFindings);

                profilingMonitor.stopProfiling(matchingStrategy.getClass().getSimpleName());
            }
        }

        return trackingResult;
    }

    /**
     * Removes tracked findings
     */
    private static void removeTrackedFindings(Set<TrackedFindingWithContext> findingContexts,
                                              List<TrackedFindingWithContext> findingsToRemove) {
        Set<String> findingIdsToRemove = findingsToRemove.stream()
                .map(finding -> finding.getFinding().getId())
                .collect(Collectors.toSet());
        // Removal goes by finding ID, not by wrapper, so every wrapper whose finding shares a
        // matched ID leaves the set; two baseline wrappers with ID 7 both go when one of them is
        // matched.
        findingContexts.removeIf(finding -> findingIdsToRemove.contains(finding.getFinding().getId()));
    }

    /**
     * Lets the static factory pass strategy constructors, so each algorithm instance builds its
     * own strategies.
     */
    @FunctionalInterface
    private interface ITrackingStrategyFactory {
        TrackedFindingContextMatchingStrategyBase create();
    }

}
