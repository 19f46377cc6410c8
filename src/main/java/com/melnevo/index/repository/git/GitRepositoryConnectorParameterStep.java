package com.melnevo.index.repository.git;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The Git-specific settings and indexes of a {@link GitRepositoryConnector}: its steps get them from the trigger's
 * parameters and index accesses; connectors created in code set them with the {@link #builder}.
 */
public class GitRepositoryConnectorParameterStep {

	/** The internal id of the project the connector belongs to. */
	@StepParameter(value = "project-id", optional = true)
	private String projectId;

	/** Whether submodules are analyzed as part of the repository. */
	@StepParameter(value = "include-sub-modules", optional = true)
	private boolean includeSubModules = false;

	/** How deeply nested submodules are followed. */
	@StepParameter(value = "sub-module-recursion-depth", optional = true)
	private int subModuleRecursionDepth = 10;

	/** The id of the SSH private key option used to access the repository, or {@code null}. */
	@StepParameter(value = "git-ssh-private-key", optional = true)
	private String sshKeyIdentifier;

	/** Branches matching one of these patterns are preferred when labeling commits with branches. */
	@StepParameter(value = "important-branch-pattern", optional = true)
	private final List<String> importantBranchPatterns = new ArrayList<>();

	/** The server options (SSH keys, clone directory). */
	@GlobalIndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** Keeps access tokens of app-based connectors. */
	@GlobalIndexAccess(value = EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/** The information kept about the Git repository. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "git-repository-infos")
	private GitRepositoryInfoIndex infoIndex;

	/** The rollbacks postponed in the project. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private PostponedRollbackIndex postponedRollbackIndex;

	/** The branching layer of the index of the branch heads. */
	@BranchingLayerAccess(GitBranchPointerIndex.class)
	private IBranchingLayer branchPointerIndexBranchingLayer;

	/** Starts the settings of a connector created in code. */
	public static Builder builder(ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
			GitRepositoryInfoIndex infoIndex, PostponedRollbackIndex postponedRollbackIndex,
			IBranchingLayer branchPointerIndexBranchingLayer) {
		// Only the indexes are required here. Settings not set on the builder keep the field
		// defaults: no submodules, depth 10, no SSH key and no important branches.
		return new Builder(serverOptionIndex, accessTokenIndex, infoIndex, postponedRollbackIndex,
				branchPointerIndexBranchingLayer);
	}

	/** Returns the internal id of the project, or {@code null} if none is set. */
	public InternalProjectId getProjectId() {
		// An unset or empty project-id parameter yields null rather than an id built from blank
		// text.
		if (StringUtils.isEmpty(projectId)) {
			return null;
		}
		// Each call creates a new InternalProjectId, so callers should compare ids by value, not
		// identity.
		return new InternalProjectId(projectId);
	}

	/** Returns whether submodules are analyzed. */
	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	/** Returns how deeply nested submodules are followed. */
	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

	/** Returns the id of the SSH private key option, or {@code null}. */
	public String getSshKeyIdentifier() {
		return sshKeyIdentifier;
	}

	/** Returns the compiled patterns of the important branches. */
	public PatternList getImportantBranchPatterns() {
		// The patterns are compiled on every call, so an invalid entry throws
		// PatternSyntaxException here, not when the parameter is set. An empty list yields an
		// empty PatternList.
		PatternList patterns = new PatternList();
		for (String pattern : importantBranchPatterns) {
			patterns.add(Pattern.compile(pattern));
		}
		return patterns;
	}

	/** Returns the server options. */
	public ServerOptionIndex getServerOptionIndex() {
		return serverOptionIndex;
	}

	/** Returns the index of the access tokens. */
	public AccessTokenIndex getAccessTokenIndex() {
		return accessTokenIndex;
	}

	/** Returns the information kept about the Git repository. */
	public GitRepositoryInfoIndex getInfoIndex() {
		return infoIndex;
	}

	/** Returns the rollbacks postponed in the project. */
	public PostponedRollbackIndex getPostponedRollbackIndex() {
		return postponedRollbackIndex;
	}

	/** Returns the branching layer of the index of the branch heads. */
	public IBranchingLayer getBranchPointerIndexBranchingLayer() {
		return branchPointerIndexBranchingLayer;
	}

	/** Sets the settings of a connector created in code. */
	public static class Builder {

		/** The settings being built. */
		private final GitRepositoryConnectorParameterStep step = new GitRepositoryConnectorParameterStep();

		/**
		 * The constructor is private so that code-created settings always receive all five indexes
		 * through builder(). The nested class may write the outer class's private fields directly.
		 */
		private Builder(ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
				GitRepositoryInfoIndex infoIndex, PostponedRollbackIndex postponedRollbackIndex,
				IBranchingLayer branchPointerIndexBranchingLayer) {
			step.serverOptionIndex = serverOptionIndex;
			step.accessTokenIndex = accessTokenIndex;
			step.infoIndex = infoIndex;
			step.postponedRollbackIndex = postponedRollbackIndex;
			step.branchPointerIndexBranchingLayer = branchPointerIndexBranchingLayer;
		}

		/** Sets whether submodules are analyzed. */
		public Builder withIsIncludeSubModules(boolean includeSubModules) {
			step.includeSubModules = includeSubModules;
			return this;
		}

		/** Sets the id of the SSH private key option. */
		public Builder withSshKeyIdentifier(String sshKeyIdentifier) {
			step.sshKeyIdentifier = sshKeyIdentifier;
			return this;
		}

		/** Sets how deeply nested submodules are followed. */
		public Builder withSubModuleRecursionDepth(int subModuleRecursionDepth) {
			// The depth is taken as given; nothing here rejects zero or negative values.
			step.subModuleRecursionDepth = subModuleRecursionDepth;
			return this;
		}

		/** Sets the patterns of the important branches. */
		public Builder withImportantBranchPatterns(List<String> importantBranchPatterns) {
			// This appends to the existing list, so repeated calls accumulate patterns. A null
			// list throws NullPointerException.
			step.importantBranchPatterns.addAll(importantBranchPatterns);
			return this;
		}

		/** Returns the settings. */
		public GitRepositoryConnectorParameterStep build() {
			// Every call returns the same instance, so builder calls made after build() still
			// change the settings already returned.
			return step;
		}
	}
}
