// Stand-in for the host engine's org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * The settings every repository connector step gets from its trigger's parameters (identifier, default branch, code
 * and branch patterns, analyzed time frame); connectors created in code set them with the {@link #builder}.
 */
public class RepositoryConnectorBaseParameterStep {

	/** Identifies the connector within the project. */
	@StepParameter("connection-identifier")
	private String connectionIdentifier;

	/** The name of the default branch. */
	@StepParameter(value = "default-branch-name", optional = true)
	private String defaultBranchName;

	/** The path within the repository that is analyzed. */
	@StepParameter(value = "path-suffix", optional = true)
	private String pathSuffix = "";

	/** Whether all branches (not only the default branch) are analyzed. */
	@StepParameter(value = "branching", optional = true)
	private boolean branchingEnabled = false;

	/** The start of the analysis: a date or a revision. */
	@StepParameter(value = "start-revision", optional = true)
	private String startDateOrRevision;

	/** The end of the analysis: a date or a revision. */
	@StepParameter(value = "end-revision", optional = true)
	private String endDateOrRevision;

	/** How often the repository is polled for changes. */
	@StepParameter(value = "polling-interval-seconds", optional = true)
	private int pollingIntervalSeconds = 60;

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

	/** Starts the settings of a connector created in code. */
	public static Builder builder(String connectionIdentifier, String defaultBranchName) {
		return new Builder(connectionIdentifier, defaultBranchName);
	}

	/** Returns the identifier of the connector within the project. */
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns the path within the repository that is analyzed. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Returns whether all branches are analyzed. */
	public boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/** Returns the start of the analysis (a date or a revision), or {@code null}. */
	public String getStartDateOrRevision() {
		return startDateOrRevision;
	}

	/** Returns the end of the analysis (a date or a revision), or {@code null}. */
	public String getEndDateOrRevision() {
		return endDateOrRevision;
	}

	/** Returns the patterns of the code files. */
	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return new IncludeExcludeAntPatternSupport(codeIncludePatterns, codeExcludePatterns);
	}

	/** Returns the patterns of the test code files. */
	public IncludeExcludeAntPatternSupport getTestCodePatternSupport() {
		return new IncludeExcludeAntPatternSupport(testCodeIncludePatterns, testCodeExcludePatterns);
	}

	/** Returns the patterns of the analyzed branches. */
	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		IncludeExcludeRegexSupport support = new IncludeExcludeRegexSupport();
		branchIncludePatterns.forEach(support::addIncludePattern);
		branchExcludePatterns.forEach(support::addExcludePattern);
		return support;
	}

	/** Sets the settings of a connector created in code. */
	public static class Builder {

		/** The settings being built. */
		private final RepositoryConnectorBaseParameterStep step = new RepositoryConnectorBaseParameterStep();

		private Builder(String connectionIdentifier, String defaultBranchName) {
			step.connectionIdentifier = connectionIdentifier;
			step.defaultBranchName = defaultBranchName;
		}

		/** Sets the patterns of the code files. */
		public Builder withCodePattern(IncludeExcludeAntPatternSupport codePattern) {
			step.codeIncludePatterns.addAll(codePattern.getIncludePatterns());
			step.codeExcludePatterns.addAll(codePattern.getExcludePatterns());
			return this;
		}

		/** Sets the patterns of the test code files. */
		public Builder withTestCodePattern(IncludeExcludeAntPatternSupport testCodePattern) {
			step.testCodeIncludePatterns.addAll(testCodePattern.getIncludePatterns());
			step.testCodeExcludePatterns.addAll(testCodePattern.getExcludePatterns());
			return this;
		}

		/** Sets the patterns of the analyzed branches. */
		public Builder withBranchPattern(List<String> includePatterns, List<String> excludePatterns) {
			step.branchIncludePatterns.addAll(includePatterns);
			step.branchExcludePatterns.addAll(excludePatterns);
			return this;
		}

		/** Sets whether all branches are analyzed. */
		public Builder withBranchingEnabled(boolean branchingEnabled) {
			step.branchingEnabled = branchingEnabled;
			return this;
		}

		/** Sets the path within the repository that is analyzed. */
		public Builder withPathSuffix(String pathSuffix) {
			step.pathSuffix = pathSuffix;
			return this;
		}

		/** Sets how often the repository is polled for changes. */
		public Builder withPollingIntervalSeconds(int pollingIntervalSeconds) {
			step.pollingIntervalSeconds = pollingIntervalSeconds;
			return this;
		}

		/** Returns the settings. */
		public RepositoryConnectorBaseParameterStep build() {
			return step;
		}
	}
}
