/*
 * Holds a Git connector's configuration, checks it against the real repository and wires its
 * indexes and block parameters into a project. init resolves the selected SSH private key from the
 * global server options and rewrites the URL. validate then normalises the URL, compiles the
 * important-branch regular expressions and, by protocol, either opens the local repository or
 * lists remote refs with ls-remote to confirm the default branch exists. configureProject,
 * createIndexes and setCommonParameters create the per-repository info and branch-pointer indexes
 * and pass submodule, key and branch-pattern settings to the change retriever and content updater
 * blocks. privateKeyOption is set only by init and read during remote validation, so key checks
 * apply only after init has run.
 */
package com.melnevo.index.repository.git;

import com.melnevo.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Descriptor for configuring a {@link GitRepositoryConnector}.
 */
public class GitRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/**
	 * Matches a PEM header for a plain, OpenSSH, RSA or encrypted private key anywhere in the key
	 * text; key text without such a header is rejected during remote validation.
	 */
	private static final Pattern PRIVATE_KEY_FORMAT = Pattern
			.compile("-----BEGIN ((OPENSSH|RSA|ENCRYPTED) )?PRIVATE KEY-----");

	/** Important branches. */
	@ConfigExposed(name = IMPORTANT_BRANCHES, description = "Important branches are preferred in addition to the default branch when assigning commits to branches. "
			+ "List of regular expressions with decreasing priority, e.g. develop, release/.*", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public List<String> importantBranchPatterns = new ArrayList<>();

	/** Include Submodules. */
	@ConfigExposed(name = INCLUDE_SUBMODULES_OPTION, description = "Whether to transparently analyze submodules.",
			visibility = EConfigVisibility.ADVANCED)
	private boolean includeSubModules = false;

	/**
	 * Defaults to 10; passed to the blocks as a block parameter and to the connector through its
	 * Git parameters.
	 */
	@ConfigExposed(name = SUBMODULE_RECURSION_DEPTH_OPTION, description = "The maximum recursion depth when analyzing" +
			" submodules.", visibility = EConfigVisibility.ADVANCED)
	private int subModuleRecursionDepth = 10;

	/** The id of the {@link GitPrivateKeyOption} to use. */
	@ConfigExposed(name = SSH_PRIVATE_KEY_ID_OPTION, description = "The ID of the SSH private key to use when " +
			"connecting to the server. Must match the ID of a Git Private Key configured under Admin > Settings > Git" +
			".", visibility = EConfigVisibility.ADVANCED)
	private String privateKeyId;

	/** The autoresolved {@link #privateKeyId}. */
	private GitPrivateKeyOption privateKeyOption;

	/** The config key for important branches. */
	public static final String IMPORTANT_BRANCHES = "Important Branches";

	/** The config key for the {@link #privateKeyId}. */
	public static final String SSH_PRIVATE_KEY_ID_OPTION = "SSH Private Key ID";

	public static final String INCLUDE_SUBMODULES_OPTION = "Include Submodules";

	public static final String SUBMODULE_RECURSION_DEPTH_OPTION = "Submodule recursion depth";

	/**
	 * {@inheritDoc}
	 * <br>
	 * Also resolves the selected {@link GitPrivateKeyOption}.
	 */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// Only a non-empty key id triggers a lookup; otherwise privateKeyOption stays null and
		// remote validation passes no private key.
		if (!StringUtils.isEmpty(privateKeyId)) {
			try {
				// Reads the same 'git.privatekey' option group the connector uses at connection
				// time, here from the global server option index.
				privateKeyOption = ServerOptionRegistry.getInstance().
						getServerMultiOption("git.privatekey", privateKeyId, GitPrivateKeyOption.class,
								context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
			} catch (StorageException e) {
				throw new ProjectConfigurationException("Could not find private key for id '" + privateKeyId +
						"'.", e);
			}
		}

		// The URL is stored in rewritten form, the same rewrite the connector applies when
		// building its checkout URI.
		url = GitUtils.rewriteGitAtUrl(url);
	}

	/** Constructor used during registration. */
	public GitRepositoryConnectorDescriptor() {
		this(ERepositoryConnector.GIT);
		autoExpose();
	}

	/** Constructor for subclasses. */
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector type) {
		// 'master' is handed to the base descriptor as the default branch name.
		super(type, "master");

		// Adds a default exclude so branches whose names start with '_anon' are skipped unless the
		// pattern is removed.
		branchExcludePatterns.add("_anon.*");
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The URL is required before any base configuration runs, so no project setup happens
		// without one.
		checkNotEmpty(url, "URL");
		super.configureProject(proxy);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// Git connectors need two per-repository indexes beyond those the base class creates.
		createGitRepositoryIndices(proxy, repositoryIdentifier);
	}

	/**
	 * Create the git repository indexes required by some of this class' blocks and inject them into the project.
	 */
	public static void createGitRepositoryIndices(ProjectCreationProxy proxy, String repositoryIdentifier)
			throws ProjectConfigurationException {
		// Index names derive from the repository identifier, so each repository gets its own info
		// and branch-pointer index; setCommonParametersForGitConnectors must map to these same
		// names.
		proxy.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		proxy.createProjectIndex(GitBranchPointerIndex.class,
				GitBranchPointerIndex.createIndexName(repositoryIdentifier));
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		setCommonParametersForGitConnectors(trigger, repositoryIdentifier);

		// Each setting becomes a string block parameter; privateKeyId is null when no key was
		// selected.
		trigger.addBlockParameter("include-sub-modules", Boolean.toString(includeSubModules));
		trigger.addBlockParameter("sub-module-recursion-depth",
				Integer.toString(subModuleRecursionDepth));
		trigger.addBlockParameter("git-ssh-private-key", privateKeyId);
		// All important-branch patterns are passed under one parameter name.
		trigger.addBlockParameters("important-branch-pattern", importantBranchPatterns);
		super.setCommonParameters(trigger, proxy);
	}

	/** Set the common Git related parameters for the given trigger. */
	public static void setCommonParametersForGitConnectors(TriggerBuilder trigger, String repositoryIdentifier) {
		// Maps the blocks' generic index names onto the per-repository names created in
		// createGitRepositoryIndices.
		trigger.renameIndex("git-repository-infos", GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		trigger.renameIndex("git-branch-pointers", GitBranchPointerIndex.createIndexName(repositoryIdentifier));
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// validateUrl may rewrite this.url, removing a trailing slash or adding the file prefix,
		// before the protocol is read below.
		validateUrl();

		// Called only to reject invalid regular expressions; the compiled list is discarded.
		compileImportantBranchPatterns(this.importantBranchPatterns);

		try {
			// SSH and HTTP pass true to create a local dummy repository for ls-remote, HTTPS
			// passes false; file URLs open the repository directly.
			switch (GitUtils.getProtocolFromUrl(this.url)) {
				case FILE:
					validateLocalRepository();
					break;
				case SSH:
					validateRemoteRepository(true);
					break;
				case HTTP:
					validateRemoteRepository(true);
					break;
				case HTTPS:
					validateRemoteRepository(false);
					break;
				default:
					CCSMAssert.fail("Unsupported protocol!");
					break;
			}
		} catch (Exception e) {
			// Any failure, JGit errors included, becomes a ConnectorValidationException; two known
			// JGit messages are replaced with clearer text.
			String message = e.getMessage();

			// An HTML document in place of a ref advertisement is reported as a URL that is not
			// the repository root.
			if (message.contains("invalid advertisement of <!DOCTYPE html>")) {
				message = String.format("'%s' must be the root of a Git repository.", this.url);
			}

			if (message.contains("git-upload-pack not found")) {
				message = "URL does not seem to point to a valid Git repository: " + e.getMessage();
			}

			throw new ConnectorValidationException(message, e);
		}
	}

	/** Compiles the important branch patterns. */
	public static PatternList compileImportantBranchPatterns(List<String> importantBranchPatterns)
			throws ConnectorValidationException {
		try {
			// Patterns are compiled in order and the first invalid one aborts, with its error text
			// prefixed by the option name.
			return new PatternList(CollectionUtils.mapWithException(importantBranchPatterns,
					(pattern) -> CommonUtils.compilePattern(pattern)));
		} catch (SolmeRioException e) {
			throw new ConnectorValidationException("Invalid regular expression in " + IMPORTANT_BRANCHES + " : " +
					e.getMessage(), e);
		}
	}

	/**
	 * Does nothing here because the default branch is checked against actual refs in
	 * validateDefaultBranchName(GitBranchRefInfo).
	 */
	@Override
	protected void validateDefaultBranchName() {
		// validate is done elsewhere for git
	}

	/** Validates that the local repository is correctly configured. */
	private void validateLocalRepository() throws RepositoryException, URISyntaxException {
		URI uri = UrlUtils.convertUriFromUrl(this.url);
		try (Repository repository = GitUtils.getExistingLocalRepository(new File(uri))) {
			// For a non-bare repository the metadata directory ends in '.git', so '/srv/repo/.git'
			// is reduced to '/srv/repo' before comparison.
			Path repositoryPath = Paths.get(repository.getDirectory().toURI());
			if (repositoryPath.getFileName().equals(Paths.get(".git"))) {
				repositoryPath = repositoryPath.getParent();
			}

			Path configuredPath = Paths.get(uri);
			// isSameFile resolves links, so a symlink to the root passes while a sub-path such as
			// '/srv/repo/sub' fails.
			if (!Files.isSameFile(repositoryPath, configuredPath)) {
				throw new RepositoryException(
						"URL '" + configuredPath + "' does not point to the root of the Git repository at '" +
								repositoryPath + "'. " +
								"Please note that sub-paths of a repository aren't supported.");
			}

			// An empty ref list means there are no branches yet, so no default branch could match.
			List<Ref> refs = repository.getRefDatabase().getRefs();
			if (refs.isEmpty()) {
				throw new RepositoryException(
						String.format("There are no branches in the repository %s. Is the repository empty?", this.url));
			}
			validateDefaultBranchName(GitBranchRefInfo.create(refs));
		} catch (IOException e) {
			throw new RepositoryException("Error occurred during validating Git repository: " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		// A revision is accepted if it is a commit hash or a HEAD ref.
		return GitRefUtils.isCommitHashOrHeadRef(revision);
	}

	/** Validates that the remote repository is correctly configured. */
	private void validateRemoteRepository(boolean createLocalDummy) throws Exception {
		// try-with-resources closes the proxy once ls-remote has finished or failed.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			validateRemoteRepository(this.url, proxy);
		}
	}

	/**
	 * Validates the given remote with the given proxy.
	 */
	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy)
			throws GitAPIException, IOException, URISyntaxException, RepositoryException, ConnectorValidationException {
		String privateKey = null;
		// Only a key resolved by init is used, and its text must contain a private key header
		// before any connection is attempted.
		if (privateKeyOption != null) {
			privateKey = privateKeyOption.privateKey;

			if (!PRIVATE_KEY_FORMAT.matcher(privateKey).find()) {
				throw new ConnectorValidationException("Selected key is not a valid private key.");
			}
		}

		GitUtils.MelnevoGitCredentialsProvider createCredentialsProvider = GitUtils.createCredentialsProvider(
				this.username,
				this.password, privateKey);

		// The remote refs listed by ls-remote must contain the configured default branch.
		validateDefaultBranchName(getGitBranchRefInfo(url, proxy, createCredentialsProvider));
	}

	/** Identifies the branch references on the given remote using the given proxy. */
	private static GitBranchRefInfo getGitBranchRefInfo(String url, LsRemoteGitProxy proxy,
														GitUtils.MelnevoGitCredentialsProvider createCredentialsProvider)
			throws GitAPIException, IOException, URISyntaxException {
		LsRemoteCommand lsRemote = proxy.lsRemote();
		// The command is first configured for the URI's transport and credentials, then given the
		// same provider and the remote URL before it is called.
		GitUtils.configureCommand(new URI(url), createCredentialsProvider, (TransportCommand) lsRemote);

		Collection<Ref> refs = lsRemote.setCredentialsProvider(createCredentialsProvider).setRemote(url).call();
		return GitBranchRefInfo.create(refs);
	}

	/** Ensures that the configured default branch exists at the specified URL. */
	private void validateDefaultBranchName(GitBranchRefInfo gitBranchRefInfo) throws RepositoryException {
		// Both failures append suggestions built from the branches matching the repository's HEAD
		// ref.
		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new RepositoryException(
					"Default branch name may not be empty! " + createDefaultBranchSuggestionMessage(gitBranchRefInfo));
		}

		if (!gitBranchRefInfo.containsRefForBranchName(defaultBranchName)) {
			throw new RepositoryException(String
					.format("The branch '%s' does not exist in the repository '%s'. %s", defaultBranchName, url,
							createDefaultBranchSuggestionMessage(gitBranchRefInfo)));
		}
	}

	private static String createDefaultBranchSuggestionMessage(GitBranchRefInfo gitBranchRefInfo) {
		List<String> branchNamesForHeadRef = gitBranchRefInfo.getBranchNamesMatchingHeadRef();
		// No branch matches HEAD, so no suggestion can be made and the message points to cloning
		// with --mirror instead.
		if (branchNamesForHeadRef.isEmpty()) {
			return "Melnevo is unable to determine suggestions for the default branch. Git repository HEAD ref seems" +
					" to be in an inconsistent state. When using a manually cloned Git please use the --mirror flag.";
		}
		return "Consider using one of these default branches which match the HEAD ref of the repository: "
				+ StringUtils.concat(branchNamesForHeadRef, ", ");
	}

	/** Ensures that the URL is syntactically valid and auto-corrects as necessary. Throws if the URL is invalid. */
	private void validateUrl() throws ConnectorValidationException {
		if (StringUtils.isEmpty(this.url)) {
			throw new ConnectorValidationException("Please enter a valid URI!");
		}

		this.url = StringUtils.stripSuffix(this.url, "/");

		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(this.url);
		// Without a protocol prefix the URL must be an existing readable directory, and it is then
		// stored with the file prefix, so '/srv/repo' becomes a file URL.
		if (protocol.isEmpty()) {
			ensureExistingDirectory(new File(this.url));
			this.url = EGitProtocol.FILE.getUrlPrefix() + this.url;

			return;
		}

		EGitProtocol actualProtocol = protocol.get();
		String path = actualProtocol.stripUrlPrefix(this.url);
		// A protocol prefix with nothing after it is rejected with a message showing the expected
		// form.
		if (StringUtils.isEmpty(path)) {
			throw new ConnectorValidationException(
					String.format("No path given after '%1$s'! Format: %1$s//<PATH TO GIT REPOSITORY>", this.url));
		}

		// File URLs are converted to a path and must name an existing readable directory, just
		// like prefix-less paths.
		if (actualProtocol == EGitProtocol.FILE) {
			try {
				ensureExistingDirectory(new File(UrlUtils.convertUriFromUrl(this.url)));
			} catch (URISyntaxException e) {
				throw new ConnectorValidationException("File URI invalid: " + e.getMessage(), e);
			}
		}
	}

	/** Informs the caller of an error if the given path does not point to an accessible directory. */
	private static void ensureExistingDirectory(File file) throws ConnectorValidationException {
		// A null file is reported as '<empty>', and the message lists every known protocol prefix
		// as an alternative.
		if (file == null || !file.exists() || !file.isDirectory()) {
			String path = "<empty>";
			if (file != null) {
				path = file.getAbsolutePath();
			}

			throw new ConnectorValidationException(
					"The specified directory path " + path + " does not exist or is not a directory. " +
							"Please either enter a valid absolute path to a directory or a Git URL starting with one of "
							+
							StringUtils
									.concat(
											Arrays.stream(EGitProtocol.values()).map(EGitProtocol::getUrlPrefix)
													.collect(Collectors.toList()), ", "));
		}

		if (!file.canRead()) {
			throw new ConnectorValidationException("Can't read directory: " + file);
		}
	}

	public boolean isIncludeSubModules() {
		return includeSubModules;
	}

	public String getPrivateKeyId() {
		return privateKeyId;
	}

	public int getSubModuleRecursionDepth() {
		return subModuleRecursionDepth;
	}

}
