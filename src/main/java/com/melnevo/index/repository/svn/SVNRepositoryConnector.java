package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.repository.svn.SvnLogCacheIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Repository connector for Subversion repositories.
 */
public class SVNRepositoryConnector extends AccountBasedRepositoryConnectorBase {
    /** Parameter name for enabling SVN external support. */
    /* package */static final String ENABLE_EXTERNALS_PARAMETER = "enable-externals";

    /**
     * Parameter name for include patterns for externals. This prevents loading externals which are not necessary.
     */
    /* package */static final String EXTERNALS_INCLUDE_PATTERN_PARAMETER = "externals-include-pattern";

    /** Parameter name for exclude patterns for externals. */
    /* package */static final String EXTERNALS_EXCLUDE_PATTERN_PARAMETER = "externals-exclude-pattern";

    /** Parameter name for branches directory. */
    /* package */static final String BRANCHES_DIRECTORY_PARAMETER = "branches-directory";

    /**
     * Default entries to exclude when branching is disabled.
     */
    private static final List<String> DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED = Arrays.asList("tags",
            "branches");

    /** Whether external support is enabled. */
    @StepParameter(value = ENABLE_EXTERNALS_PARAMETER, optional = true)
    public boolean enableExternals = false;

    /** The SVN log cache index. */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "svn-log-cache")
    public SvnLogCacheIndex logCacheIndex;

    /** Patterns for externals to include. */
    @StepParameter(value = EXTERNALS_INCLUDE_PATTERN_PARAMETER, optional = true)
    private final List<String> externalsIncludePatterns = new ArrayList<>();

    /** Patterns for externals to exclude. */
    @StepParameter(value = EXTERNALS_EXCLUDE_PATTERN_PARAMETER, optional = true)
    private final List<String> externalsExcludePatterns = new ArrayList<>();

    /** Branches directory. */
    @StepParameter(BRANCHES_DIRECTORY_PARAMETER)
    private String branchesDirectory;

    /**
     * {@inheritDoc}
     */
    @Override
    protected IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
            throws RepositoryException {
        // An empty include list would match no externals, so "**" is added to mean all. This
        // changes the step parameter list in place, so a later call sees a list that is no longer
        // empty.
        if (externalsIncludePatterns.isEmpty()) {
            externalsIncludePatterns.add("**");
        }

        // With branching off, the repository root is indexed as one tree, so the tags and branches
        // folders would otherwise be read as code. The defaults are added only when no exclude
        // patterns are configured, so explicit user patterns always win.
        if (!branchingEnabled && getCodePatternSupport().getExcludePatterns().isEmpty()) {
            // disable branching and not exclude patterns set -> add default exclude patterns
            for (String defaultExclude : DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED) {
                // The leading and trailing "**" match the folder at any depth along with
                // everything below it.
                getCodePatternSupport().addExcludePattern("**/" + defaultExclude + "/**");
            }
        }

        // Username, password and URI come from the account that is looked up, not from step
        // parameters.
        ExternalCredentials externalCredentials = getExternalCredentials();
        // The branches directory is handed over unchanged; the connection interprets it together
        // with the default branch name and the branching flag.
        return new SVNRepositoryConnection(connectionIdentifier, defaultBranchName, branchesDirectory,
                concatenateUriAndPathSuffix(externalCredentials.uri, pathSuffix), externalCredentials.username,
                externalCredentials.password,
                getCodePatternSupport(), getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision,
                branchingEnabled, enableExternals, new IncludeExcludeAntPatternSupport(false, externalsIncludePatterns,
                        externalsExcludePatterns),
                getBranchPatternSupport(), logCacheIndex, new RegionSet());
    }

}
