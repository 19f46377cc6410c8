/*
 * Lists every file path in the configured default branch of an SVN repository, recursively, to
 * serve the IFilesRetriever interface. fetchFiles builds the branch URL through
 * getSvnUrlFromConnector from the credentials URI and connector options, then lists the files with
 * the credentials' username and password.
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

/** {@link IFilesRetriever} for SVN-based repositories. */
public class SVNFilesRetriever implements IFilesRetriever {
    @Override
    public Collection<String> fetchFiles(boolean projectExists, String username,
            ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration,
            String projectId) throws RepositoryException {
        try {
            String svnUrl = getSvnUrlFromConnector(credentials.uri, connectorConfiguration);
            SVNURL repositoryURL = SVNURL.parseURIEncoded(svnUrl);
            return SVNUtils.listFilesInDirectoryRecursively(credentials.username, credentials.password, repositoryURL);
        } catch (SVNException e) {
            // SVN failures, including a malformed URL rejected by parsing, are rethrown as
            // RepositoryException with the original message and cause.
            throw new RepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Joins uri, the "Path suffix" option, the "Branches directory" option and the "Default branch
     * name" option, in that order; for example, suffix proj, branches directory branches and
     * branch dev give uri/proj/branches/dev.
     */
    private static String getSvnUrlFromConnector(String uri, ConnectorConfiguration connectorConfiguration) {
        String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
        String branchesDirectory = connectorConfiguration.getOptionValue("Branches directory");
        // The branches-directory segment is passed as null when the default branch is trunk.
        if ("trunk".equals(defaultBranchName)) {
            branchesDirectory = null;
        }

        return UniformPathUtils.concatenate(uri, connectorConfiguration
                .getOptionValue("Path suffix"), branchesDirectory, defaultBranchName);
    }
}
