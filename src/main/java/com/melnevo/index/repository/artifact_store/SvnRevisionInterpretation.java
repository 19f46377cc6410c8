/*
 * Maps a Subversion revision string to a commit descriptor on a given branch, using one SVN
 * session that the constructor opens and close ends. The constructor wraps SVN failures in
 * RepositoryException. interpretRevision asks SVNUtils for the revision's timestamp and, if one is
 * found, pairs it with the caller's branch name.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class SvnRevisionInterpretation implements ERevisionInterpretationFactory.IRevisionInterpretation {

	private final SVNRepository repository;

	public SvnRevisionInterpretation(ExternalCredentials credentials) throws RepositoryException {
		try {
			repository = SVNUtils.createRepository(credentials.uri, credentials.username, credentials.password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) throws RepositoryException {
		// If the conversion yields no timestamp, the result stays empty and no descriptor is
		// built.
		return SVNUtils.convertRevisionToTimestamp(revision, repository)
				.map(timestamp -> new CommitDescriptor(branchName, timestamp));

	}

	@Override
	public void close() {
		repository.closeSession();
	}
}
