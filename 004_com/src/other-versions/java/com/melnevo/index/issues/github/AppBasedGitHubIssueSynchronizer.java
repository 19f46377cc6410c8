/*
 * Synchronizes issues from one GitHub repository through a GitHub App installation. On
 * initialization it takes the owner from repositoryName, finds the app ID and installation for
 * that owner through three read-only global indexes, stores an installation token in the inherited
 * password field and builds the GitHub client from it. repositoryName and gitHubServerUrl arrive
 * as step parameters written by AppBasedGitHubIssueConnectorDescriptor, and getRepositoryUser and
 * getRepositoryName split that same "owner/name" value.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.OptionalLong;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.RepositoryId;

/** The GitHub issue synchronizer component. */
public class AppBasedGitHubIssueSynchronizer extends GitHubIssueSynchronizerBase {

    /**
     * These global indexes are only read, and only in init, to find the app, its installation and
     * its cached access tokens.
     */
    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    private ServerOptionIndex optionIndex;

    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    private GitHubInstallationIndex installationIndex;

    @GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
    private AccessTokenIndex accessTokenIndex;


    /** The server URL of the GitHub server to access. */
    @StepParameter("githubServerUrl")
    private String gitHubServerUrl;

    /** Name of the repository for which the requests should be made. */
    @StepParameter("repository-name")
    private String repositoryName;

    @Override
    protected void initialize() throws RepositoryException, BugTrackerException {
        // All setup is done by init, so both entry points give the same client and token.
        init();
    }

    @Override
    protected void init() throws BugTrackerException {
        // For "my-org/my-repo" this is "my-org", the account the app must be installed on.
        String organizationOrUser = RepositoryId.createFromId(repositoryName).getOwner();

        // No app for this owner and server URL means no token can be obtained, so initialization
        // fails with a hint to install the app.
        OptionalLong appId = GitHubClientHelper.getAppIdFromOrganisationOrUser(organizationOrUser, gitHubServerUrl, installationIndex, optionIndex, accessTokenIndex);
        if (appId.isEmpty()) {
            throw new BugTrackerException(
                    "No installation found for organization or user " + organizationOrUser + ". " +
                            "Maybe you need to install the GitHub App first."
            );
        }

        String errorMessage = "Failed to initialize GitHub issue tracker.";

        try {
            // Load errors are raised as InternalServerErrorException through the factory, and a
            // null result is turned into a BugTrackerException below.
            GitHubApplicationDescription applicationDescription =
                    GitHubUtils.loadConfiguredApplication("" + appId.getAsLong(), gitHubServerUrl, optionIndex, InternalServerErrorException::new);
            if (applicationDescription == null) {
                throw new BugTrackerException(errorMessage + " GitHub application with app ID " + appId.getAsLong() + " and GitHub Server URL " +
                        gitHubServerUrl + " could not be loaded."
                );
            }

            GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);

            // A null installation ID means the app is known but not installed for this owner, so
            // no token can be requested.
            Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser, client, installationIndex);
            if (installationId == null) {
                throw new BugTrackerException(errorMessage + " Could not find GitHub installation for user " + organizationOrUser + ".");
            }

            // The inherited password field holds the installation token, not a user password.
            this.password = client.getInstallationToken(installationId);
        } catch (ServiceCallException | StorageException e) {
            // Service and storage failures are wrapped with the common message so callers see one
            // failure type.
            throw new BugTrackerException(errorMessage, e);
        }
        // Built outside the try, so it only runs once a token was stored; field type mappings are
        // determined after the client is set.
        gitHubClient = GitHubUtils.createClient("x-access-token", password, gitHubServerUrl);
        determineStandardFieldTypeMappings();
    }

    @Override
    protected String getRepositoryUser() {
        // For "my-org/my-repo" this returns "my-org".
        return RepositoryId.createFromId(repositoryName).getOwner();
    }

    @Override
    protected String getRepositoryName() {
        // For "my-org/my-repo" this returns "my-repo".
        return RepositoryId.createFromId(repositoryName).getName();
    }
}
