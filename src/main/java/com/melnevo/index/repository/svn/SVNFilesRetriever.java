/*
 * Lists every file of an SVN repository for a connector. fetchFiles builds the repository URL from
 * the credentials' URI and the connector options, parses it as an already encoded URL, and lists
 * the files below it recursively with the credentials' username and password. Any SVNException
 * from parsing or listing is rethrown as a RepositoryException with the same message.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.IFilesRetriever;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/** An {@link IFilesRetriever} for SVN connectors */
public class SVNFilesRetriever implements IFilesRetriever {

	/** {@inheritDoc} */
	@Override
	public Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws RepositoryException {
		try {
			String svnUrl = getSvnUrlFromConnector(credentials.uri, connectorConfiguration);
			SVNURL repositoryURL = SVNURL.parseURIEncoded(svnUrl);
			// The username and password come from the credentials object.
			return SVNUtils.listFilesInDirectoryRecursively(credentials.username, credentials.password, repositoryURL);
		} catch (SVNException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	private static String getSvnUrlFromConnector(String uri, ConnectorConfiguration connectorConfiguration) {
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		// Branch analysis counts as off only when the option is exactly "false". In that case no
		// branch name is appended.
		if (connectorConfiguration.getOptionValue("Enable branch analysis").equals("false")) {
			defaultBranchName = "";
		}

		String branchesDirectory = connectorConfiguration.getOptionValue("Branches directory");
		// With analysis on, a default branch "trunk" gives uri/suffix/trunk. A branch "release"
		// gives uri/suffix/<branches directory>/release. With analysis off, only uri/suffix is
		// left.
		if ("trunk".equals(defaultBranchName)
				|| connectorConfiguration.getOptionValue("Enable branch analysis").equals("false")) {
			branchesDirectory = null; // remove the "branches" path part
		}

		return UniformPathUtils.concatenate(uri, connectorConfiguration.getOptionValue("Path suffix"),
				branchesDirectory, defaultBranchName);
	}
}
