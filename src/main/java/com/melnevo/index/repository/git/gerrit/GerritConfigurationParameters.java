package com.melnevo.index.repository.git.gerrit;

/** The settings of a Gerrit connector that decide how Melnevo votes on and comments Gerrit changes. */
public class GerritConfigurationParameters {

	/** Whether yellow findings are ignored when deciding the vote. */
	public final boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Whether yellow findings get no line comments. */
	public final boolean isIgnoreYellowFindingsForCommentsEnabled;

	/** Whether findings are reported as line comments. */
	public final boolean isDetailedLineCommentsEnabled;

	/** Whether Melnevo votes on changes (otherwise the vote is always "no score"). */
	public final boolean isVotingEnabled;

	/**
	 * The parameters follow the field order. All four are booleans, so swapped arguments still
	 * compile and silently change the behaviour.
	 */
	public GerritConfigurationParameters(boolean isIgnoreYellowFindingsForVotesEnabled,
			boolean isIgnoreYellowFindingsForCommentsEnabled, boolean isDetailedLineCommentsEnabled,
			boolean isVotingEnabled) {
		this.isIgnoreYellowFindingsForVotesEnabled = isIgnoreYellowFindingsForVotesEnabled;
		this.isIgnoreYellowFindingsForCommentsEnabled = isIgnoreYellowFindingsForCommentsEnabled;
		this.isDetailedLineCommentsEnabled = isDetailedLineCommentsEnabled;
		this.isVotingEnabled = isVotingEnabled;
	}
}
