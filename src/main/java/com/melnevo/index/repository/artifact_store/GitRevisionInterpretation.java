/*
 * Turns a Git revision into a commit timestamp by reading a local Git repository named by the
 * credentials' URI. The repository is opened once in the constructor, used by every lookup and
 * closed by close.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EGitProtocol;
import com.melnevo.index.repository.git.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Repository;

/**
 * Interpretation of Git revision into corresponding timestamp.
 */
public class GitRevisionInterpretation implements IRevisionInterpretation {
	private final Repository repository;

	public GitRevisionInterpretation(ExternalCredentials externalCredentials) throws RepositoryException {
		EGitProtocol protocol = GitUtils.getProtocolFromUrl(externalCredentials.uri);
		// Only file-protocol URLs are accepted; any other protocol is rejected before any
		// repository is opened.
		if (protocol != EGitProtocol.FILE) {
			throw new RepositoryException("Only local (file url) git repositories supported for timestamp lookup!");
		}
		try {
			// The URL is converted to a URI first; a malformed one ends as a RepositoryException
			// through the catch below.
			this.repository = GitUtils.getExistingRepository(UrlUtils.convertUriFromUrl(externalCredentials.uri));
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) {
		// The branch name plays no part in the lookup and is only copied into the resulting
		// descriptor; an empty timestamp stays empty.
		return GitUtils.getTimestampFromRevision(repository, revision).map(timestamp -> new CommitDescriptor(branchName, timestamp));
	}

	@Override
	public void close() {
		// Releases the repository opened in the constructor, after which lookups on this instance
		// no longer have an open repository.
		repository.close();
	}
}
