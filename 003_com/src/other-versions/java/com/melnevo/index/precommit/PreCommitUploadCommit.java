package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Information about the {@link ECommitGranularity#EXTERNAL_UPLOAD_PRE_COMMIT} (pre-commit upload). This information is
 * persisted in a branching layer and processed by the {@link PreCommitUploadChangeRetriever} and
 * {@link PreCommitUploadPersister} updaters.
 */
@SuppressWarnings({"CQSELocalVariableMayBeFinal", "CQSESerializableClassField"})
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The parent commit in the code repository */
    private final CommitDescriptor parentCommit;
    /** Files that were added by the pre-commit upload */
    private final PairList<String, String> newFiles;
    /** Files that were changed by the pre-commit upload */
    private final PairList<String, String> changedFiles;
    /** Files that were deleted by the pre-commit upload */
    private final List<String> deletedFiles;

    /**
     * Constructor
     *
     * @param preCommitBranchName
     *            The name of the pre-commit branch that this upload is added to.
     * @param parentCommit
     *            The parent code commit.
     * @param newFiles
     *            The new files
     * @param changedFiles
     *            The changed files
     * @param deletedFiles
     *            The deleted files
     */
    public PreCommitUploadCommit(String preCommitBranchName,
                                 CommitDescriptor parentCommit,
                                 PairList<String, String> newFiles,
                                 PairList<String, String> changedFiles,
                                 List<String> deletedFiles) {
        // The timestamp is taken at construction, so the commit's identity is fixed when the
        // upload object is built, not when it is processed. The code parent becomes the only
        // listed parent.
        super(new ParentedCommitDescriptor(new CommitDescriptor(preCommitBranchName, System.currentTimeMillis()),
                Arrays.asList(parentCommit)));

        this.parentCommit = parentCommit;
        // Copies are stored and sorted by path, so the caller's lists are left untouched and equal
        // uploads serialize in the same order whatever order the files came in.
        this.newFiles = new PairList<>(newFiles);
        CollectionUtils.sortByFirst(this.newFiles);
        this.changedFiles = new PairList<>(changedFiles);
        CollectionUtils.sortByFirst(this.changedFiles);
        this.deletedFiles = new ArrayList<>(deletedFiles);
        Collections.sort(this.deletedFiles);
    }

    /**
     * Returns the name of the user that created this commit, extracted from the pre-commit branch name.
     */
    public String getUsername() {
        // The user name is read from the branch name each time, so it relies on the branch having
        // been built in the pre-commit naming form.
        return PreCommitUtils.extractPreCommitUserName(getCommit().getBranchName());
    }

    /**
     * Returns the parent code commit.
     */
    public CommitDescriptor getParentCommit() {
        return parentCommit;
    }

    /**
     * Returns the new files.
     * <p>
     * The keys are uniform paths and the values are the content.
     */
    public PairList<String, String> getNewFiles() {
        return newFiles;
    }

    /**
     * Returns the changed files.
     * <p>
     * The keys are uniform paths and the values are the content.
     */
    public PairList<String, String> getChangedFiles() {
        return changedFiles;
    }

    /**
     * Returns the deleted files.
     */
    public List<String> getDeletedFiles() {
        return deletedFiles;
    }

    /**
     * Returns whether this commit does not add, change or delete any file.
     */
    public boolean isEmpty() {
        // True only when all three lists are empty; an upload holding only deletions counts as
        // non-empty.
        return newFiles.isEmpty() && changedFiles.isEmpty() && deletedFiles.isEmpty();
    }
}
