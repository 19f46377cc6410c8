/*
 * Builds the Git connection for an ABAP Git connector by pointing a standard
 * GitRepositoryConnection at the repository path derived from the SAP connection identifier. The
 * project id and connection identifier arrive as step parameters, which
 * AbapRepositoryConnectorDescriptor.setCommonParameters sets on the trigger. The indexes arrive
 * through the access annotations, and the "git-repository-infos" index name is remapped by the
 * descriptor to the repository-specific index. Credentials, important branch patterns, submodule
 * recursion and private key are fixed to empty or zero values rather than taken from
 * configuration.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repository connector for reading files from a ABAP Git repository.
 */
public class AbapRepositoryConnector extends RepositoryConnectorBase {

    /**
     * Name of the project id parameter
     */
    public static final String PROJECT_ID_PARAMETER = "project-id";

    /**
     * Name of the SAP system id parameter
     */
    public static final String SAP_CONNECTION_IDENTIFIER_PARAMETER = "sap-connection-identifier";

    /**
     * The key for the internal id of the project which corresponds to this index.
     */
    @StepParameter(value = PROJECT_ID_PARAMETER, optional = true)
    protected String projectId = null;

    /**
     * The name of the configuration block to connect to the correct SAP system
     */
    @StepParameter(value = SAP_CONNECTION_IDENTIFIER_PARAMETER, optional = true)
    protected String sapConnectionIdentifier = null;

    /**
     * Supplies the working directory and the repository URI, both derived from server options.
     */
    @GlobalIndexAccess(value = EIndexAccessMode.READ_ONLY)
    protected ServerOptionIndex optionIndex;

    @GlobalIndexAccess(value = EIndexAccessMode.READ_WRITE)
    protected AccessTokenIndex accessTokenIndex;

    /**
     * The {@link GitRepositoryInfoIndex} of the Git repository.
     */
    @IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "git-repository-infos")
    protected GitRepositoryInfoIndex gitInfoIndex;

    /**
     * Project index containing postponed rollbacks.
     */
    @IndexAccess(value = EIndexAccessMode.READ_ONLY)
    protected PostponedRollbackIndex postponedRollbackIndex;

    /** {@inheritDoc} */
    @Override
    public IRepositoryConnection createConnection(IProfilingMonitor monitor) throws RepositoryException {
        // These values are hard-wired: no user name or password, no important branches, submodule
        // depth 0 and no private key.
        PatternList importantBranchPatterns = new PatternList();
        String userName = "";
        String password = "";
        int subModuleRecursionDepth = 0;
        Optional<GitPrivateKeyOption> privateKeyOption = Optional.empty();

        try {
            // The repository URI is computed from sapConnectionIdentifier on every call, so a
            // changed working directory option takes effect on the next connection.
            return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, getCodePatternSupport(),
                    getTestCodePatternSupport(), startDateOrRevision, endDateOrRevision, branchingEnabled,
                    getBranchPatternSupport(), importantBranchPatterns, getRepositoryUri(sapConnectionIdentifier,
                    optionIndex), userName,
                    password, MelnevoWorkingDirectoryOption.getWorkingDirectory(optionIndex), getProjectId(),
                    gitInfoIndex, postponedRollbackIndex, false, subModuleRecursionDepth, privateKeyOption);
        } catch (StorageException | ProjectConfigurationException e) {
            // Storage and configuration failures are both wrapped, so callers only need to handle
            // RepositoryException.
            throw new RepositoryException(e);
        }
    }

    /**
     * A null or empty project-id parameter (it is optional) yields null, which is passed on to the
     * Git connection as is.
     */
    private InternalProjectId getProjectId() {
        if (StringUtils.isEmpty(projectId)) {
            return null;
        }
        return new InternalProjectId(projectId);
    }

    /**
     * Static so that the same URI can be derived without a connector instance.
     */
    public static URI getRepositoryUri(String sapConnectionIdentifier, ServerOptionIndex optionIndex)
            throws ProjectConfigurationException {
        try {
            // The combined path has the form working directory, then "sap.abap.system", then the
            // connection identifier, then "git", as built by the descriptor.
            String combinedUri = AbapRepositoryConnectorDescriptor.getConcatenatedUrl(sapConnectionIdentifier,
                    optionIndex);
            return GitRepositoryConnector.getRepositoryUri(combinedUri, "");
        } catch (StorageException e) {
            // A failure to read the working directory option is reported as a configuration
            // problem, not a storage error.
            throw new ProjectConfigurationException(e);
        }
    }
}
