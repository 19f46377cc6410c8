// Stand-in for the host engine's org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

/** A file of a commit's repository log together with its history entry (how it was changed). */
public class RepositoryLogFileHistoryEntry extends ElementHistoryEntry {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Constructor. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry historyEntry) {
		super(historyEntry.getChangeType(), historyEntry.getCommit(), historyEntry.getOriginPath());
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}
}
