/*
 * Turns an SVN revision string into a commit timestamp by asking the SVN server through a session
 * opened once in the constructor from stored credentials. The session is reused for each lookup
 * and released by close, so close must come after the last lookup.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.artifactory.ERevisionInterpretationFactory.IRevisionInterpretation;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Interpretation of SVN revision into corresponding timestamp.
 */
public class SvnRevisionInterpretation implements IRevisionInterpretation {
	private final SVNRepository repository;

	public SvnRevisionInterpretation(ExternalCredentials externalCredentials) throws RepositoryException {
		try {
			this.repository = SVNUtils
					.createRepository(externalCredentials.uri, externalCredentials.username, externalCredentials.password);
		} catch (SVNException e) {
			// Wraps the SVN library's exception so construction fails with the same
			// RepositoryException type the interface methods declare.
			throw new RepositoryException(e);
		}
	}

	@Override
	public Optional<CommitDescriptor> interpretRevision(String revision, String branchName) throws RepositoryException {
		// An empty result from the conversion stays empty; otherwise the branch name is paired
		// with the timestamp unchanged.
		return SVNUtils.convertRevisionToTimestamp(revision, this.repository).map(timestamp -> new CommitDescriptor(branchName, timestamp));
	}

	@Override
	public void close() {
		this.repository.closeSession();
	}
}
