// Stand-in for the host engine's org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/** A repository log entry together with the user its author was resolved to, if any. */
public class UserResolvedRepositoryLogEntry {

	/** The log entry. */
	private final RepositoryLogEntry logEntry;

	/** The user the author was resolved to, or {@code null}. */
	private final @Nullable User resolvedAuthor;

	/** Constructor. */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry logEntry, @Nullable User resolvedAuthor) {
		this.logEntry = logEntry;
		this.resolvedAuthor = resolvedAuthor;
	}

	/** Returns the user the author was resolved to, or {@code null}. */
	public @Nullable User getResolvedAuthor() {
		return resolvedAuthor;
	}

	/** Returns the author as the repository gives it. */
	public String getAuthor() {
		return logEntry.getAuthor();
	}

	/** Returns the commit message. */
	public String getMessage() {
		return logEntry.getMessage();
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return logEntry.getCommit();
	}

	/** Returns the revision in the repository. */
	public String getRevision() {
		return logEntry.getRevision();
	}
}
