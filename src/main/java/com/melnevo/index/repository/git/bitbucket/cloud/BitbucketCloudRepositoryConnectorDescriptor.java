/*
 * Describes the Bitbucket Cloud repository connector: it fixes the connector type, hides four
 * options, and names the content updater, change retriever, merge request synchronizer and
 * annotation trigger classes. init splits the repository name, finds the app installation of the
 * team or user, and looks the repository up through a client. It then sets the clone URL, the
 * x-token-auth user, the installation token as password and a serialized account identifier, and
 * finally runs the collaborator check. BitbucketCloudDataRetriever reuses the static installation
 * lookup and collaborator check.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories.InstallationRepository;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Repository connector descriptor for Bitbucket Cloud.
 */
public class BitbucketCloudRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * Create new connector
	 */
	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET);
		// Options are hidden by their display names, so these strings must match those names
		// exactly.
		hideOption("Enable Test Gap integration for merge requests");
		hideOption("Enable Commit Alerts for merge requests");
		hideOption("Enable Detailed Line Comments for Findings");
		hideOption("Ignore Yellow Findings For Comments");
	}

	public String getName() {
		// Reads the same enum constant that the constructor passes to super, so the name and
		// connector type agree.
		return ERepositoryConnector.BITBUCKET.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The base initialization runs before this method reads the fields repositoryName,
		// globalStorageSystem and accessTokenIndex.
		super.init(context);
		try {
			Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(repositoryName,
					ProjectConfigurationException::new);
			String teamOrUser = parts.getFirst();
			// This local slug shadows the field repositoryName, which keeps the full name; the
			// collaborator check later receives the field, not this slug.
			String repositoryName = parts.getSecond();

			BitbucketInstallation appInstallation = findInstallationForOrganizationOrUser(teamOrUser,
					globalStorageSystem);
			BitbucketCloudClient client = new BitbucketCloudClient(appInstallation, accessTokenIndex);
			InstallationRepository repository = client.getInstallationRepositories().getRepositoryByName(repositoryName)
					.orElseThrow(() -> new ProjectConfigurationException(
							"Repository " + repositoryName + " not found. This either does not exist or the installation is not allowed to access the repository."));

			// The url must be assigned before the account identifier is serialized, since that
			// identifier combines url with the installation.
			this.url = BitbucketUtils.getCloneUrlFromResponse(repository);
			this.username = "x-token-auth";
			// The token is read once here and stored as the password.
			this.password = client.getInstallationToken();
			this.accountIdentifier = new AccountCredentials(
					BitbucketCloudUtils.serializeAccountIdentifier(url, appInstallation));
			// The check runs after all connection fields are assigned, so a rejected user leaves
			// them set while init throws.
			checkUserIsCollaborator(client, context);
		} catch (StorageException | ServiceCallException e) {
			// Service and storage failures become configuration errors here, unlike in the data
			// retriever, where they become RepositoryException.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Looks up the {@link BitbucketInstallation} for the given team or user in the
	 * {@link BitbucketCloudInstallationIndex} of the given {@link GlobalStorageSystem} and throws if there is none.
	 */
	public static BitbucketInstallation findInstallationForOrganizationOrUser(String organizationOrUser, GlobalStorageSystem globalStorageSystem) throws StorageException, ProjectConfigurationException {
		BitbucketCloudInstallationIndex installationIndex = globalStorageSystem
				.openGlobalIndex(BitbucketCloudInstallationIndex.class);
		Optional<BitbucketInstallation> appInstallation = installationIndex
				.getBitbucketInstallationForTeamOrUsername(organizationOrUser);
		// An empty result means no app installation is stored for this team or user, which is
		// reported as a configuration error.
		if (appInstallation.isPresent()) {
			return appInstallation.get();
		}
		throw new ProjectConfigurationException("No installation found for organization or user " + organizationOrUser
				+ ". Maybe you need to install the Bitbucket App first.");
	}

	private void checkUserIsCollaborator(BitbucketCloudClient client,
			ConfigurationInitializationContext context)
			throws ProjectConfigurationException, ServiceCallException, StorageException {
		// For any initialization reason other than project creation, the method returns without
		// checking.
		if (context.getReason() != EInitializationReason.PROJECT_CREATION) {
			// we only need to check this on creation
			return;
		}
		// A creation context without a user name cannot be checked, so creation is refused.
		if (!context.getUsername().isPresent()) {
			throw new ProjectConfigurationException("May not create Bitbucket connector from a context without username!");
		}

		checkUserIsCollaborator(client, context.getUsername().get(), repositoryName);
	}

	static void checkUserIsCollaborator(BitbucketCloudClient client, String username,
			String repositoryName) throws ProjectConfigurationException, ServiceCallException, StorageException {
		// The match uses List.contains, which means exact equality; an empty collaborator list
		// rejects every user.
		List<String> usernames = client.getCollaboratorUsernames(repositoryName);
		if (!usernames.contains(username)) {
			throw new ProjectConfigurationException("Your user is not a collaborator for repository " + repositoryName
					+ " and thus is not allowed to create a Melnevo project for it!");
		}
	}

	@Override
	protected String getContentUpdaterBlockName() {
		// Blocks are referred to by fully qualified class name strings rather than by Class
		// objects.
		return BitbucketCloudContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketCloudChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return BitbucketCloudMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return BitbucketCloudMergeRequestAnnotationTrigger.class;
	}

}
