/*
 * Reports the branch names of an SVN repository, which are the entries directly inside the
 * configured branches directory plus trunk. The entries are listed with the credentials' username
 * and password.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.IBranchRetriever;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/** {@link IBranchRetriever} for SVN-based repositories. */
public class SVNBranchRetriever implements IBranchRetriever {
    @Override
    public Set<String> fetchBranches(boolean projectExists, String username,
            ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
            throws RepositoryException {
        // The base is the credentials URI joined with the "Path suffix" option; the "Branches
        // directory" option is appended below to reach the folder whose entries are the branch
        // names.
        String uri = UniformPathUtils.concatenate(credentials.uri,
                connectorConfiguration.getOptionValue("Path suffix"));

        try {
            SVNURL repositoryURL = SVNURL.parseURIEncoded(UniformPathUtils.concatenate(uri,
                    connectorConfiguration.getOptionValue("Branches directory")));
            Set<String> branches = SVNUtils.listFilesInDirectory(credentials.username, credentials.password, repositoryURL);
            // Trunk is not an entry of the branches directory, so it is added by hand. Because the
            // result is a set, a branch already named trunk appears once. The returned set is
            // changed in place, so listFilesInDirectory must return a mutable set.
            branches.add("trunk");
            return branches;
        } catch (SVNException e) {
            // SVN errors, including an unparsable URL, are rethrown as RepositoryException with
            // the original message and cause.
            throw new RepositoryException(e.getMessage(), e);
        }
    }
}
