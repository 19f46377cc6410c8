// Stand-in for the host engine's org.solmerio.engine.index.shared.ShortWorkerLog (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import org.checkerframework.checker.nullness.qual.Nullable;

/** The short form of the log of a worker job: the trigger that ran, the commit it analyzed, its time and errors. */
public class ShortWorkerLog extends ShortLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** The name of the trigger that ran. */
	private final String triggerName;

	/** The commit the job analyzed, or {@code null} for jobs not bound to a commit. */
	private final @Nullable CommitDescriptor analyzedCommit;

	/** Constructor. */
	public ShortWorkerLog(String triggerName, @Nullable CommitDescriptor analyzedCommit, long timestamp,
			int errorCount) {
		super(timestamp, errorCount);
		this.triggerName = triggerName;
		this.analyzedCommit = analyzedCommit;
	}

	/** Returns the name of the trigger that ran. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the commit the job analyzed, or {@code null}. */
	public @Nullable CommitDescriptor getAnalyzedCommit() {
		return analyzedCommit;
	}
}
