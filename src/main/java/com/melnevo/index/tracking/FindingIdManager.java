package com.melnevo.index.tracking;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.algorithm.EFindingIdentificationCriterion;
import com.melnevo.index.tracking.algorithm.TrackedElement;
import com.melnevo.index.tracking.algorithm.TrackedFindingMinHasher;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class FindingIdManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String TEMP_ID_PREFIX = "TEMP_ID";

    /**
     * Minimum number of criteria a {@link TrackedFinding} must match with an
     * existing finding, in order for us to semantically consider both to be the
     * same.
     */
    private static final int MIN_MATCHING_CRITERIA = 3;

    private static final int MAX_FINDING_TRACKING_BATCH_SIZE = 2000;

    private static final double SIMILARITY_THRESHOLD = 0.5;

    /** Index that can be used to find findings based on its invariant criteria. */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private FindingIdentificationIndex identificationIndex;

    /**
     * Holds all blacklisting information, which can be used to find blacklist
     * information from other branches. This is needed in case we need to create a
     * new finding ID and it turns out that a similar finding ID was blacklisted
     * in another branch.
     */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

    private String defaultBranchName;

    private int tempIdCounter = 0;

    private final Random random = new Random();

    public void init(String defaultBranchName) {
        this.defaultBranchName = defaultBranchName;
    }

    /** Convenience method to obtain the next unique temporary ID. */
    public String getNextTempId() {
        // The counter is not synchronized, so IDs are unique only per instance when called from
        // one thread. The prefix lets createCriterionsForFindings reject temporary IDs.
        return TEMP_ID_PREFIX + tempIdCounter++;
    }

    /**
     * Derives the finding IDs for a list of untracked findings (which have temp IDs
     * only) from the history of existing findings.
     *
     * <p>
     * We partition the original set of findings into batches with fixed size, so
     * the in-memory representation is limited (for large partial runs). We then
     * construct the sparse matrix of changed findings by running the
     * {@link EFindingIdentificationCriterion}s, ordered by their priority.
     *
     * <p>
     * We then iterate over all batches, and for each batch, we determine the IDs of
     * the findings by iterating over the candidate IDs and picking the first ID,
     * that is still unused.
     *
     * <p>
     * Candidate IDs are considered unused, if they were (a) not determined for a
     * previous finding in the batch and (b) has no overlapping finding which is
     * still alive. If all candidates IDs are used, the ID is computed
     * deterministically from its content. A reused candidate ID that was blacklisted
     * in another branch before the current commit is blacklisted in the passed
     * index, too.
     *
     * @return a map from temporary {@link TrackedFinding#getId() IDs} of the passed
     *         findings to the final computed IDs.
     */
    public Map<String, String> determineIds(List<TrackedFinding> findings, List<TrackedFinding> findingsAddedInBranch,
                                            Map<String, TrackedElement> trackedElementByUniformPath, CommitDescriptor currentCommit,
                                            TrackedFindingsByIdIndex trackedFindingsByIdIndex, FindingBlacklistIndex blacklistIndex)
            throws StorageException {
        LOGGER.debug("About to determine IDs for " + findings.size() + " untracked findings");

        // IDs already given to findings added in this branch are reserved, so no untracked finding
        // receives one of them.
        Set<String> usedIds = CollectionUtils.mapToSet(findingsAddedInBranch, TrackedFinding::getId);

        List<String> findingIdsToMaybeBlacklist = new ArrayList<>();
        Map<String, String> idMap = new HashMap<>();

        // Batches of up to 2000 findings limit the memory used for index lookups. usedIds and
        // idMap are shared across batches, so an ID picked in one batch is never reused in a later
        // one.
        for (List<TrackedFinding> findingSubList : Lists.partition(findings, MAX_FINDING_TRACKING_BATCH_SIZE)) {
            LOGGER.debug("Processing batch of " + findingSubList.size() + " findings");

            String[][] candidatesByFindingId = prepareCandidatesPerFindingMap(findingSubList,
                    trackedElementByUniformPath);

            Map<String, TrackedFinding> existingCandidateFindingsById = retrieveExistingFindingsForCandidates(
                    trackedFindingsByIdIndex, candidatesByFindingId);

            for (int i = 0; i < findingSubList.size(); i++) {
                TrackedFinding currentFinding = findingSubList.get(i);
                // Findings are processed in list order, so an earlier finding gets the first pick
                // of a shared candidate ID.
                idMap.put(currentFinding.getId(),
                        determineBestId(candidatesByFindingId[i], currentFinding, trackedFindingsByIdIndex,
                                currentCommit, usedIds, existingCandidateFindingsById, findingIdsToMaybeBlacklist));
            }
        }

        transferBlacklistIfNeeded(findingIdsToMaybeBlacklist, blacklistIndex, currentCommit.getTimestamp());
        return idMap;
    }

    private static Map<String, TrackedFinding> retrieveExistingFindingsForCandidates(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
                                                                                     String[][] candidatesByFindingId) throws StorageException {

        Set<String> allIds = new HashSet<>();
        for (String[] candidates : candidatesByFindingId) {
            if (candidates == null) {
                continue;
            }
            Collections.addAll(allIds, candidates);
        }
        LOGGER.debug("Loading possible findings for " + allIds.size() + " IDs.");

        List<String> allPossibleExistingFindingIds = new ArrayList<>(allIds);
        // Null values are IDs with no stored finding, so they are dropped. A missing entry is then
        // treated like a dead finding and the ID may be reused.
        return trackedFindingsByIdIndex.getValues(allPossibleExistingFindingIds).stream().filter(Objects::nonNull)
                .collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));
    }

    private String[][] prepareCandidatesPerFindingMap(List<TrackedFinding> findings,
                                                      Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {

        // The returned array holds one list per finding and criterion, in criterion enum order, so
        // finding i owns the slots from i * SIZE up to (i + 1) * SIZE - 1.
        List<String>[] allPossibleIds = retrievePossibleIdLists(findings, trackedElementByUniformPath);
        String[][] candidatesByFindingId = new String[findings.size()][];

        Map<String, byte[]> findingIdToMinHash = getFindingIdToMinHashMapping(allPossibleIds);

        // store candidates for each tracked finding (if any)
        for (int i = 0; i < findings.size(); i++) {
            CounterSet<String> idCandidates = new CounterSet<>();
            for (int j = 0; j < EFindingIdentificationCriterion.SIZE; j++) {
                // The CounterSet counts in how many criteria a stored ID appears for this finding.
                // For example, an ID found under type, message and location criteria gets a count
                // of 3.
                idCandidates.incAll(allPossibleIds[i * EFindingIdentificationCriterion.SIZE + j]);
            }
            LOGGER.debug(() -> "Intermediate counter set has size " + idCandidates.getKeys().size());

            TrackedFinding currentFinding = findings.get(i);
            TrackedElement currentElement = trackedElementByUniformPath.get(currentFinding.getLocation().getUniformPath());
            byte[] currentFindingMinHash = TrackedFindingMinHasher.hashEncode(currentElement, currentFinding);

            for (String findingId : new ArrayList<>(idCandidates.getKeys())) {
                // Only consider candidates that have at least 3 matching criteria with another
                // finding in the intended tracking-graph. This helps to reduce the computation
                // time at the cost of accuracy.
                if (areNotSimilarEnough(currentFindingMinHash, idCandidates.getValue(findingId), findingIdToMinHash.get(findingId))) {
                    idCandidates.remove(findingId);
                }
            }
            LOGGER.debug(() -> "Pruned counter set has size " + idCandidates.getKeys().size());

            if (!idCandidates.getKeys().isEmpty()) {
                // Candidates are ordered by the number of matching criteria, highest first, so
                // determineBestId tries the strongest match first. A finding with no surviving
                // candidate keeps a null entry here.
                candidatesByFindingId[i] = idCandidates.getKeysByValueDescending().toArray(new String[0]);
            }
        }
        return candidatesByFindingId;
    }

    private Map<String, byte[]> getFindingIdToMinHashMapping(List<String>[] allPossibleIds) throws StorageException {
        // get all finding IDs for easy lookup of their minhashes
        List<String> allFindingIds = Arrays.stream(allPossibleIds).flatMap(Collection::stream).distinct()
                .collect(Collectors.toList());
        // get associated minhashes from index
        List<byte[]> allMinHashes = identificationIndex.getMinHashesForFindingIds(allFindingIds);
        // finding with no encoded file should never have a candidate id so we ignore them in this map
        Map<String, byte[]> findingIdToMinHash = new HashMap<>();
        // The index is expected to return one entry per requested ID, in the same order. IDs
        // without a stored minhash are left out, so a lookup for them yields null and the
        // similarity check is skipped.
        for (int i = 0; i < allFindingIds.size(); i++) {
            byte[] minHash = allMinHashes.get(i);
            if (minHash != null) {
                findingIdToMinHash.put(allFindingIds.get(i), minHash);
            }
        }
        return findingIdToMinHash;
    }

    /**
     * To reduce that number of candidates and the number of comparisons each entry in the counter set above is compared to the minhash entries
     *
     * @param currentFindingMinHash the hash of the current finding to check the similarity to
     * @param value                 the amount of matching criteria with the corresponding finding
     * @param candidateMinHash      the earlier hashed finding to compare similarity with
     * @return true if the hashes are not similar enough or are not in index
     */
    private static Boolean areNotSimilarEnough(byte[] currentFindingMinHash, Integer value, byte[] candidateMinHash) {
        // Candidates with fewer than 3 matching criteria are always dropped. At exactly 3 they are
        // dropped only when both minhashes exist and their similarity is below 0.5; with a missing
        // hash the candidate is kept. With 4 or more criteria the minhash is never checked.
        return value < MIN_MATCHING_CRITERIA || value == MIN_MATCHING_CRITERIA
                && candidateMinHash != null
                && currentFindingMinHash != null
                && TrackedFindingMinHasher.getSimilarity(currentFindingMinHash, candidateMinHash) < SIMILARITY_THRESHOLD;
    }

    /**
     * Creates the sparse matrix of criterion/value combinations and the findings
     * that share them if at least 3 matching criteria are found.
     */
    @Nonnull
    private List<String>[] retrievePossibleIdLists(List<TrackedFinding> findings,
                                                   Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {
        // Deduplicate query keys to save space in the request and get rid of duplicates
        // in the result
        ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap = new ListMap<>();
        List<Integer> skippedIndexes = new ArrayList<>();
        int currentIndex = 0;
        for (TrackedFinding finding : findings) {
            TrackedElement element = trackedElementByUniformPath.get(finding.getLocation().getUniformPath());
            // Every finding's file must have a preloaded element, because the criteria and
            // minhashes are computed against it.
            CCSMAssert.isNotNull(element, "Expected element to be present for " + finding.getLocation().getUniformPath());
            for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
                Optional<String> value = criterion.calculateCriterion(finding, element);
                // An empty criterion value still uses up an index, so every finding keeps exactly
                // SIZE slots and the layout stays aligned.
                if (value.isEmpty()) {
                    skippedIndexes.add(currentIndex++);
                } else {
                    keyDeduplicationMap.add(
                            new ByteArrayWrapper(FindingIdentificationIndex.createKey(criterion, value.get())),
                            currentIndex++);
                }
            }
        }
        // Java's interface design is so bad that we have to do this nonsense here
        List<byte[]> criterionAndValueKeys = new ArrayList<>(
                CollectionUtils.map(keyDeduplicationMap.getKeys(), ByteArrayWrapper::getBytes));
        List<List<String>> findingIdsForCriterionValue = identificationIndex.getFindingIdsForCriterionValues(
                criterionAndValueKeys);
        removeIdsOccurringInTooFewCriteria(criterionAndValueKeys, findingIdsForCriterionValue);
        return recreateFullPossibleIdLists(keyDeduplicationMap, skippedIndexes, currentIndex, criterionAndValueKeys,
                findingIdsForCriterionValue);
    }

    private static void removeIdsOccurringInTooFewCriteria(List<byte[]> criterionAndValueKeys,
                                                           List<List<String>> findingIdsForCriterionValue) {
        // Criteria are collected in a set per ID, so the same criterion matched through several
        // keys counts only once.
        SetMap<String, EFindingIdentificationCriterion> criteriaByFindingsId = new SetMap<>();
        for (int i = 0; i < criterionAndValueKeys.size(); i++) {
            if (findingIdsForCriterionValue.get(i) == null) {
                continue;
            }
            for (String id : findingIdsForCriterionValue.get(i)) {
                criteriaByFindingsId.add(id,
                        EFindingIdentificationCriterion.extractCriterion(criterionAndValueKeys.get(i)));
            }
        }
        for (int i = 0; i < criterionAndValueKeys.size(); i++) {
            if (findingIdsForCriterionValue.get(i) == null) {
                continue;
            }
            // An ID is kept only if it matches at least MIN_MATCHING_CRITERIA distinct criteria
            // across the whole batch, not just for one finding. The per-finding count is checked
            // again later in prepareCandidatesPerFindingMap.
            findingIdsForCriterionValue.get(i).removeIf(findingId -> criteriaByFindingsId.getCollection(findingId).size() < MIN_MATCHING_CRITERIA);
        }
    }

    @Nonnull
    @VisibleForTesting
    static List<String>[] recreateFullPossibleIdLists(ListMap<ByteArrayWrapper, Integer> keyDeduplicationMap,
                                                      List<Integer> skippedIndexes, int currentIndex, List<byte[]> criterionAndValueKeys,
                                                      List<List<String>> findingIdsForCriterionValue) {
        @SuppressWarnings("unchecked")
        List<String>[] reconstructedResult = new List[currentIndex];
        for (int i = 0; i < criterionAndValueKeys.size(); i++) {
            // Several findings can share one criterion/value key; each of their slots gets the
            // same list instance, so a change to one list shows up in all of them.
            List<Integer> entries = keyDeduplicationMap.getCollection(new ByteArrayWrapper(criterionAndValueKeys.get(i)));
            for (int entry : entries) {
                reconstructedResult[entry] = findingIdsForCriterionValue.get(i);
            }
        }
        for (int skippedIndex : skippedIndexes) {
            reconstructedResult[skippedIndex] = CollectionUtils.emptyList();
        }
        return reconstructedResult;
    }

    private String determineBestId(String[] idCandidates, TrackedFinding finding,
                                   TrackedFindingsByIdIndex trackedFindingsByIdIndex, CommitDescriptor currentCommit, Set<String> usedIds,
                                   Map<String, TrackedFinding> existingFindings, List<String> findingIdToMaybeBlacklist)
            throws StorageException {

        if (idCandidates != null) {
            for (String candidateId : idCandidates) {
                if (usedIds.contains(candidateId)) {
                    // we already used this candidate in this commit -> skip
                    continue;
                }

                // The candidate counts as used as soon as it is looked at, even if it is then
                // rejected as still alive, so no later finding in the same run tries it again.
                usedIds.add(candidateId);

                // existing finding instances that were loaded matching the respective
                // criteria of that candidate and could have the same findings ID
                TrackedFinding existingFinding = existingFindings.get(candidateId);

                // A live match with this ID still exists, so reusing the ID would give two
                // findings the same identity.
                if (existingFinding != null && existingFinding.getDeathCommit() == null) {
                    // The match is still alive - we have to skip it
                    continue;
                }

                // This call checks index in its current state - so we might match the same
                // finding multiple times because of that. However, we keep track of used IDs in
                // this commit already, thus we would see if we match a finding that already
                // found a partner.

                // use the existing ID for now, but maybe we also have to transfer its
                // blacklist information to the new ID
                findingIdToMaybeBlacklist.add(candidateId);

                // store that we already used the candidate for that finding to avoid picking
                // the same candidate again later due to death
                existingFindings.put(candidateId, finding);
                return candidateId;
            }
        }

        // This is reached when there are no candidates or every candidate was used or alive. The
        // new ID is derived from the finding's content.
        return generateNewUnusedId(finding, trackedFindingsByIdIndex, currentCommit, usedIds);
    }

    private String generateNewUnusedId(TrackedFinding finding, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
                                       CommitDescriptor currentCommit, Set<String> usedIds) throws StorageException {
        int salt = 0;
        while (true) {
            // The first try uses salt 0, which leaves the salt out of the hash entirely. This
            // keeps the ID deterministic whenever there is no collision.
            String calculated = calculateId(finding, currentCommit, salt);
            // compute a new salt for the next iteration first, in case we get it wrong
            salt = random.nextInt();
            if (usedIds.contains(calculated)) {
                // we computed a finding for this once already -> skip
                continue;
            }
            // store that we already used that id
            usedIds.add(calculated);
            TrackedFinding existingFinding = trackedFindingsByIdIndex.getValue(calculated);
            if (existingFinding != null) {
                // already existing finding - compute a new one
                continue;
            }
            return calculated;
        }
    }

    /**
     * Checks for any of the existing candidates, if its ID was blacklisted before
     * in another branch and thus needs to be blacklisted in this branch, as well.
     */
    void transferBlacklistIfNeeded(List<String> candidates, FindingBlacklistIndex blacklistIndex,
                                   long currentTimestamp) throws StorageException {

        List<FindingBlacklistInfo> blacklistInfos = crossBranchBlacklistIndex.getExistingBlacklistInfos(candidates);

        PairList<String, FindingBlacklistInfo> newBlackListInfos = new PairList<>();
        for (int i = 0; i < candidates.size(); i++) {
            // Blacklist infos are expected to be aligned by position with the candidates; null
            // means the ID is not blacklisted on any branch.
            if (blacklistInfos.get(i) == null) {
                continue;
            }
            if (blacklistInfos.get(i).getTimestamp() <= currentTimestamp) {
                // only matter if those blacklist entries predate the currently processed
                // revision, since otherwise, the candidate could have been revived in a future
                // commit in the same branch
                newBlackListInfos.add(candidates.get(i), blacklistInfos.get(i));
            }
        }
        blacklistIndex.setValues(newBlackListInfos);
    }

    private String calculateId(IndexFinding finding, CommitDescriptor birthCommit, int salt) {
        String birthMarker = birthCommit.toServiceCallFormat();
        // On the default branch only the timestamp is hashed, so the same finding born in several
        // merged lines gets the same ID.
        if (defaultBranchName.equals(birthCommit.getBranchName())) {
            // In the default branch, we do not include the branch name into the hash, as
            // either a commit on the default branch is part of the branch itself, or merged
            // to it, thus it doesn't make sense to assign different IDs if a finding is
            // created multiple times even in a merge commit:
            // |\
            // | A (created in C1)
            // B |
            // | C (also created in C2)
            // |/
            // D
            birthMarker = Long.toString(birthCommit.getTimestamp());
        }

        // Type, normalized message, birth marker and location together make up the deterministic
        // identity. Changing this format would change all newly generated IDs.
        String md5Content = finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
                + birthMarker + ":" + getFindingLocationDescription(finding);

        if (salt != 0) {
            // add salt if fixed options didn't suffice to avoid a duplicate
            md5Content += ":" + salt;
        }

        return Digester.createMD5Digest(md5Content);
    }

    /** Converts the location of a finding into a string. */
    static String getFindingLocationDescription(IndexFinding finding) {
        ElementLocation location = finding.getLocation();

        StringBuilder description = new StringBuilder(location.getUniformPath());

        // append offsets or qualified name, if available
        if (location instanceof TextRegionLocation) {
            // Raw offsets are used, so moving the text shifts the computed ID.
            description.append(":").append(((TextRegionLocation) location).getRawStartOffset()).append("-")
                    .append(((TextRegionLocation) location).getRawEndOffset());
        } else if (location instanceof QualifiedNameLocation) {
            description.append(":").append(((QualifiedNameLocation) location).getQualifiedName());
        }

        // append statement path elements if present
        for (int i = 0; i < finding.getStatementPath().size(); i++) {
            StatementPathElement pathElement = finding.getStatementPath().get(i);
            // Statement path locations are assumed to be text regions; any other location type
            // fails the cast here.
            TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();

            description.append(":").append(i).append("-").append(pathElement.getDescription()).append("-")
                    .append(pathElementLocation.getUniformPath()).append("-")
                    .append(pathElementLocation.getRawStartOffset()).append("-").append(pathElementLocation.getRawEndOffset())
                    .append("-").append(StringUtils.concat(pathElement.getPredecessorPathElements()));
        }

        return description.toString();
    }

    /**
     * Adds or replaces all the criteria for all findings that have no {@link TrackedFinding#getDeathCommit()}. The
     * set of findings is expected to be precisely the subset of all findings that were in the HEAD of this branch. We
     * do not use {@link TrackedFinding#isContainedInHead()} here because that might also be true for findings on other
     * branches that are contained in this one.
     */
    public void persistFindingsCharacteristics(SetMap<UniformPath, TrackedFinding> findingsByUniformPath,
                                               Map<String, TrackedElement> trackedElementByUniformPath) throws StorageException {

        SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds = new SetMap<>();
        PairList<String, byte[]> findingIdAndMinHash = new PairList<>();

        for (UniformPath uniformPath : findingsByUniformPath.getKeys()) {
            Set<TrackedFinding> findings = findingsByUniformPath.getCollection(uniformPath);
            if (CollectionUtils.isNullOrEmpty(findings)) {
                continue;
            }
            TrackedElement element = trackedElementByUniformPath.get(uniformPath.toString());
            CCSMAssert.isNotNull(element, "No pre-loaded element found for " + uniformPath
                    + ". Findings were: " + StringUtils.concat(findings, "\n"));
            createCriterionsForFindings(keysAndFindingIds, findings, element);
            createMinHashesForFindings(findingIdAndMinHash, findings, element);
        }
        // Minhashes are written for findings that produce one; findings whose hash is null get no
        // entry, which makes them skip the similarity check later.
        identificationIndex.addOrReplaceFindingMinHash(findingIdAndMinHash);
        identificationIndex.mergeCharacteristics(keysAndFindingIds);
    }

    private static void createMinHashesForFindings(PairList<String, byte[]> findingIdAndMinHash,
                                                   Set<TrackedFinding> findings, TrackedElement element) {
        for (TrackedFinding finding : findings) {
            byte[] findingMinHash = TrackedFindingMinHasher.hashEncode(element, finding);
            if (findingMinHash != null) {
                findingIdAndMinHash.add(finding.getId(), findingMinHash);
            }
        }
    }

    private static void createCriterionsForFindings(SetMap<ByteArrayWrapper, ByteArrayWrapper> keysAndFindingIds,
                                                    Set<TrackedFinding> findings, TrackedElement element) {
        for (TrackedFinding finding : findings) {
            // Temporary IDs are not hex, so they must have been replaced with final IDs before
            // this point.
            CCSMAssert.isFalse(finding.getId().startsWith(TEMP_ID_PREFIX),
                    "Not expected to encounter dummy IDs at this point!");
            // Stored IDs are hex MD5 digests, as produced by calculateId, and are kept in binary
            // form to save space.
            byte[] binaryFindingId = StringUtils.decodeFromHex(finding.getId());

            for (EFindingIdentificationCriterion criterion : EFindingIdentificationCriterion.values()) {
                criterion.calculateCriterion(finding, element)
                        .ifPresent(value -> keysAndFindingIds
                                .add(new ByteArrayWrapper(
                                                FindingIdentificationIndex.createKey(criterion, value)),
                                        new ByteArrayWrapper(binaryFindingId)));
            }
        }
    }

}
