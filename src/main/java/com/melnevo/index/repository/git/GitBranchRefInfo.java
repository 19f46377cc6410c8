package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

/**
 * A wrapper class around the main information about branches from a
 * Git repository.
 * It is used to wrap the head ref of a Git repository and the branch head refs in order to allow, e.g.,
 * to search for dependencies between branches based on this data.
 * To create valid instances of this class, only the factory method {@link #create(Collection)} should be used.
 */
public class GitBranchRefInfo {

	/** The {@link Ref} pointing to the last head commit of the currently checked out branch. It may be {@code null}. */
	private final Ref headRef;

	/** The list of all {@link Ref}s pointing to a head of a branch. It must not be {@code null}. */
	private final List<Ref> branchHeadRefs;

	private GitBranchRefInfo(Ref headRef, List<Ref> branchHeadRefs) {
		// create always passes a freshly built list, which is exposed only through this
		// unmodifiable view.
		this.branchHeadRefs = CollectionUtils.asUnmodifiable(branchHeadRefs);
		this.headRef = headRef;
	}

	/**
	 * Returns whether there is a {@link Ref} among the list of branch head refs
	 * that is equal to the branch head ref referring to the given
	 * {@code branchName}.
	 * 
	 * @param branchName The branch name for which the presence of an associated branch head ref shall be checked.
	 */
	public boolean containsRefForBranchName(String branchName) {
		// A null name matches nothing, and no ref name is built from it.
		if (branchName == null) {
			return false;
		}
		String branchHeadRefName = GitRefUtils.createBranchHeadRefName(branchName);
		return branchHeadRefs.stream().map(Ref::getName).anyMatch(branchHeadRefName::equals);
	}

	/**
	 * Returns the names of all branches whose head Ref matches the HEAD ref of this {@link GitBranchRefInfo}. If there is
	 * no Ref referring to HEAD, an empty List is returned.
	 */
	public List<String> getBranchNamesMatchingHeadRef() {
		if (headRef == null) {
			return Collections.emptyList();
		}

		ObjectId headRevision = headRef.getObjectId();
		// A ref can have no object id, and then no branch can match it.
		if (headRevision == null) {
			return Collections.emptyList();
		}

		List<String> branchNames = new ArrayList<>(branchHeadRefs.size());

		for (Ref branchHeadRef : branchHeadRefs) {
			// create never adds the HEAD ref to branchHeadRefs, so this holds for every instance
			// built by create.
			CCSMAssert.isFalse(headRef.equals(branchHeadRef), "Head ref should not be part of the branch head refs.");
			// Several branches can point at the same commit, so more than one name can be
			// returned.
			if (headRevision.equals(branchHeadRef.getObjectId())) {

				// the ref is pointing to the same object, this is the stated Git invariant for determining the branch
				// name for the HEAD ref.
				GitUtils.getBranchNameFromRef(branchHeadRef).ifPresent(branchNames::add);
			}
		}

		return branchNames;
	}

	/**
	 * A factory method to create a new {@link GitBranchRefInfo} from the given collection of {@link Ref}s. It
	 * automatically detects whether the given list of refs has a head ref and does create the {@link #branchHeadRefs} accordingly.
	 * This factory method does NOT verify that the {@link Ref}s found are really head refs. This should prevalidation
	 * of the references should be performed before.
	 */
	public static GitBranchRefInfo create(Collection<Ref> refs) {
		Ref headRef = null;
		List<Ref> branchHeadRefs = new ArrayList<>();

		for (Ref ref : refs) {
			if (GitUtils.isHeadRef(ref)) {
				// If several refs qualify as HEAD, the last one wins. Refs that are neither HEAD
				// nor branch heads are dropped.
				headRef = ref;
			} else if (GitUtils.isBranchHeadRef(ref)) {
				branchHeadRefs.add(ref);
			}
		}

		return new GitBranchRefInfo(headRef, branchHeadRefs);
	}

}
