package com.melnevo.index.repository.svn;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for Subversion */
public class SvnContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * {@link SVNRepositoryConnector} with the parameters to use for creating the
	 * repository connection.
	 */
	@StepParameterObject
	private final SVNRepositoryConnector connector = new SVNRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		// This delegates to the nested connector, so content updates use the same SVN connection
		// settings as change retrieval.
		return connector.createConnection(getProfilingMonitor());
	}

}
