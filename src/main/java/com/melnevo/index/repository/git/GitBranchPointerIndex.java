package com.melnevo.index.repository.git;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to store and retrieve arbitrary branch pointers, which map a branch name to the respective current commit.
 *
 * This index can be used to temporarily store branch names when asynchronously retrieving branches via API. Storing
 * branch pointers locally can then be used in the pipeline.
 */
@Index(name = "(dynamic)", options = EStorageOption.BRANCHED)
public class GitBranchPointerIndex extends ProjectIndexWithDynamicNameBase {

    public static final String BASE_NAME = "git-branch-pointers";
    public static final String BRANCH_NAME = "d";

    public GitBranchPointerIndex(IStore store) {
        super(store);
    }

    /**
     * Store a map of branches and their commits.
     */
    public void storeBranchPointerLookup(Map<String, String> branchToCommitLookup) throws StorageException {
        // Keys are branch names and values are commit SHAs, both stored as bytes. All pairs are
        // written with a single put.
        PairList<byte[], byte[]> valuesToWrite = new PairList<>();
        branchToCommitLookup
                .forEach((branch, sha) -> valuesToWrite.add(StringUtils.stringToBytes(branch), StringUtils.stringToBytes(sha)));
        store.put(valuesToWrite);
    }

    /**
     * Returns the last commit hash for the given branch according to the stored branch pointer.
     * Returns {@code null} if there is no stored pointer for the given branch.
     */
    @Nullable
    public String getCommitForBranchPointer(String branch) throws StorageException {
        return StringUtils.bytesToString(store.getWithString(branch));
    }

    public PairList<String, String> getAllEntries() throws StorageException {
        PairList<String, String> result = new PairList<>();
        // The empty prefix scans every key in the store.
        store.scan("", (key, value) -> result.add(StringUtils.bytesToString(key), StringUtils.bytesToString(value)));
        return result;
    }

    public static String createIndexName(String repositoryIdentifier) {
        // For example, "repo1" gives "repo1-git-branch-pointers".
        return repositoryIdentifier + "-" + GitBranchPointerIndex.BASE_NAME;
    }
}
