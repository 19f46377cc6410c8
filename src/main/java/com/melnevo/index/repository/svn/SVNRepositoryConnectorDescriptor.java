package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.base.CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.svn.SvnLogCacheIndex;

/** Descriptor for Subversion repositories. */
public class SVNRepositoryConnectorDescriptor extends CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** Option key for the externals support. */
	public static final String ENABLE_EXTERNALS_OPTION = "Enable externals";

	/** Option key for the include patterns of externals. */
	public static final String EXTERNALS_INCLUDES_OPTION = "Externals includes";

	/** Option key for the exclude patterns of externals. */
	public static final String EXTERNALS_EXCLUDES_OPTION = "Externals excludes";

	/** Option key for the branches directory. */
	public static final String BRANCHES_DIRECTORY_OPTION = "Branches directory";

	/** The default branch name of SVN repositories. */
	public static final String DEFAULT_BRANCH_NAME = "trunk";

	/** Name suffix of the per-repository log cache index. */
	private static final String LOG_CACHE_INDEX_SUFFIX = "-svn-log-cache";

	/** Whether SVN externals are analyzed. */
	@ConfigExposed(name = ENABLE_EXTERNALS_OPTION, visibility = EConfigVisibility.ADVANCED, description = "Whether the"
			+ " content of SVN externals is analyzed as part of the repository.")
	public boolean enableExternals = false;

	/** Ant patterns of the externals to load. */
	@ConfigExposed(name = EXTERNALS_INCLUDES_OPTION, visibility = EConfigVisibility.EXPERT, description = "Ant patterns"
			+ " of the externals to load (all if empty). \nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> externalsIncludePatterns = new ArrayList<>();

	/** Ant patterns of the externals not to load. */
	@ConfigExposed(name = EXTERNALS_EXCLUDES_OPTION, visibility = EConfigVisibility.EXPERT, description = "Ant patterns"
			+ " of the externals not to load. \nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> externalsExcludePatterns = new ArrayList<>();

	/** The directory that holds the branches. */
	@ConfigExposed(name = BRANCHES_DIRECTORY_OPTION, visibility = EConfigVisibility.ADVANCED, description = "The"
			+ " directory (relative to the repository URL) that holds the branches.")
	protected String branchesDirectory = "branches";

	/** Constructor. */
	public SVNRepositoryConnectorDescriptor() {
		// "trunk" is also the branch name for which the files retriever leaves the branches
		// directory out of the path.
		super(ERepositoryConnector.SVN, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// Blocks are named by class name, so renaming SvnChangeRetriever or SvnContentUpdater
		// changes the block names written into the configuration.
		return SvnChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return SvnContentUpdater.class.getName();
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// E.g. repository identifier "repo1" gives the index "repo1-svn-log-cache", so
		// repositories of one project do not share a log cache.
		proxy.createProjectIndex(SvnLogCacheIndex.class, repositoryIdentifier + LOG_CACHE_INDEX_SUFFIX);
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The flag is passed as the string "true" or "false".
		trigger.addBlockParameter(SVNRepositoryConnector.ENABLE_EXTERNALS_PARAMETER, Boolean.toString(enableExternals));
		// An empty include list is passed on as it is; the connector turns it into "**", which
		// means all externals.
		trigger.addBlockParameters(SVNRepositoryConnector.EXTERNALS_INCLUDE_PATTERN_PARAMETER, externalsIncludePatterns);
		trigger.addBlockParameters(SVNRepositoryConnector.EXTERNALS_EXCLUDE_PATTERN_PARAMETER, externalsExcludePatterns);
		// Unless the option is changed, this passes the default "branches".
		trigger.addBlockParameter(SVNRepositoryConnector.BRANCHES_DIRECTORY_PARAMETER, branchesDirectory);
		// Each repository gets its own log cache, named as in createIndexes.
		trigger.renameIndex("svn-log-cache", repositoryIdentifier + LOG_CACHE_INDEX_SUFFIX);
		super.setCommonParameters(trigger, proxy);
	}
}
