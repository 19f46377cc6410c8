// Stand-in for the host engine's org.solmerio.engine.index.shared.TrackedFinding (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.util.Comparator;
import java.util.Objects;

/**
 * A finding tracked over the history: an index finding with its id and the commits where it appeared (birth) and
 * disappeared (death, {@code null} while alive), stored in a partition of the findings index.
 */
public class TrackedFinding extends IndexFinding {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final CommitDescriptor birthCommit;
	private final String findingIndexPartition;
	private CommitDescriptor deathCommit;

	/** Creates the tracked finding. */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birthCommit, String findingIndexPartition,
			CommitDescriptor deathCommit) {
		super(finding, finding.getAnalysisTimestamp(), finding.getTypeId());
		this.id = id;
		this.birthCommit = birthCommit;
		this.findingIndexPartition = findingIndexPartition;
		this.deathCommit = deathCommit;
	}

	/** Returns the finding's id, type and location in one line (for logs). */
	public String toStringWithId() {
		return getId() + ": " + getTypeId() + " at " + getLocation();
	}

	/** Returns the id of the finding. */
	public String getId() {
		return id;
	}

	/** Returns the commit that introduced the finding. */
	public CommitDescriptor getBirthCommit() {
		return birthCommit;
	}

	/** Returns the partition of the findings index the finding is stored in. */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/** Returns the commit that removed the finding, or {@code null}. */
	public CommitDescriptor getDeathCommit() {
		return deathCommit;
	}

	/** Sets the commit that removed the finding. */
	public void setDeathCommit(CommitDescriptor deathCommit) {
		this.deathCommit = deathCommit;
	}

	/** Returns whether the finding has not been removed. */
	public boolean isAlive() {
		return deathCommit == null;
	}

	/** Tracked findings are equal if they have the same id (a finding read back from an index equals the original). */
	@Override
	public boolean equals(Object other) {
		return other instanceof TrackedFinding && Objects.equals(id, ((TrackedFinding) other).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	/** Orders tracked findings by location and id. */
	public static class TrackedFindingComparator implements Comparator<TrackedFinding> {

		@Override
		public int compare(TrackedFinding first, TrackedFinding second) {
			int result = first.getLocationString().compareTo(second.getLocationString());
			if (result != 0) {
				return result;
			}
			return first.getId().compareTo(second.getId());
		}
	}

	/** Builds a copy of a tracked finding with some values changed. */
	public static class Builder {

		private final TrackedFinding finding;
		private CommitDescriptor birthCommit;

		private Builder(TrackedFinding finding) {
			this.finding = finding;
			this.birthCommit = finding.getBirthCommit();
		}

		/** Starts from the given finding. */
		public static Builder from(TrackedFinding finding) {
			return new Builder(finding);
		}

		/** Changes the birth commit. */
		public Builder withBirthCommit(CommitDescriptor birthCommit) {
			this.birthCommit = birthCommit;
			return this;
		}

		/** Builds the finding. */
		public TrackedFinding build() {
			return new TrackedFinding(finding, finding.getId(), birthCommit, finding.getFindingIndexPartition(),
					finding.getDeathCommit());
		}
	}
}
