// Stand-in for the host engine's org.solmerio.engine.index.repository.base.RepositoryConnectorBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class of the repository connectors: the settings a repository step gets from its trigger's parameters, and
 * the creation of the connection to the repository.
 */
public abstract class RepositoryConnectorBase {

	/** Identifies the connector within the project. */
	@StepParameter("connection-identifier")
	protected String connectionIdentifier;

	/** The name of the default branch. */
	@StepParameter(value = "default-branch-name", optional = true)
	protected String defaultBranchName;

	/** The path within the repository that is analyzed. */
	@StepParameter(value = "path-suffix", optional = true)
	protected String pathSuffix = "";

	/** Whether all branches (not only the default branch) are analyzed. */
	@StepParameter(value = "branching", optional = true)
	protected boolean branchingEnabled = false;

	/** The start of the analysis: a date or a revision. */
	@StepParameter(value = "start-revision", optional = true)
	protected String startDateOrRevision;

	/** The end of the analysis: a date or a revision. */
	@StepParameter(value = "end-revision", optional = true)
	protected String endDateOrRevision;

	/** The include patterns of the code files. */
	@StepParameter(value = "code-include-pattern", optional = true)
	private final List<String> codeIncludePatterns = new ArrayList<>();

	/** The exclude patterns of the code files. */
	@StepParameter(value = "code-exclude-pattern", optional = true)
	private final List<String> codeExcludePatterns = new ArrayList<>();

	/** The include patterns of the test code files. */
	@StepParameter(value = "test-code-include-pattern", optional = true)
	private final List<String> testCodeIncludePatterns = new ArrayList<>();

	/** The exclude patterns of the test code files. */
	@StepParameter(value = "test-code-exclude-pattern", optional = true)
	private final List<String> testCodeExcludePatterns = new ArrayList<>();

	/** The include patterns of the analyzed branches. */
	@StepParameter(value = "branch-include-pattern", optional = true)
	private final List<String> branchIncludePatterns = new ArrayList<>();

	/** The exclude patterns of the analyzed branches. */
	@StepParameter(value = "branch-exclude-pattern", optional = true)
	private final List<String> branchExcludePatterns = new ArrayList<>();

	/**
	 * The same settings as one parameter object, which connectors of the newer form read (their steps get it from
	 * the trigger's parameters; connectors created in code build it).
	 */
	@StepParameterObject
	public RepositoryConnectorBaseParameterStep baseParameters = new RepositoryConnectorBaseParameterStep();

	/** The code patterns, created on first use. */
	private IncludeExcludeAntPatternSupport codePatternSupport;

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor)
			throws RepositoryException;

	/** Returns the identifier of the connector within the project. */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** Returns the patterns of the code files; changes to it are kept. */
	protected IncludeExcludeAntPatternSupport getCodePatternSupport() {
		if (codePatternSupport == null) {
			codePatternSupport = new IncludeExcludeAntPatternSupport(false, codeIncludePatterns, codeExcludePatterns);
		}
		return codePatternSupport;
	}

	/** Returns the patterns of the test code files. */
	protected IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return new IncludeExcludeAntPatternSupport(false, testCodeIncludePatterns, testCodeExcludePatterns);
	}

	/** Returns the patterns of the analyzed branches. */
	protected IncludeExcludeRegexSupport getBranchPatternSupport() {
		IncludeExcludeRegexSupport support = new IncludeExcludeRegexSupport();
		branchIncludePatterns.forEach(support::addIncludePattern);
		branchExcludePatterns.forEach(support::addExcludePattern);
		return support;
	}

	/** Appends the path suffix to the URI with exactly one "/" between them; an empty suffix gives the URI. */
	protected static String concatenateUriAndPathSuffix(String uri, String pathSuffix) {
		if (pathSuffix == null || pathSuffix.isEmpty()) {
			return uri;
		}
		String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		String suffix = pathSuffix.startsWith("/") ? pathSuffix.substring(1) : pathSuffix;
		return base + "/" + suffix;
	}
}
