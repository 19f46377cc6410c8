// Stand-in for the host engine's org.solmerio.engine.service.shared.data.CodeSnippet (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** A region of code attached to a task, as seen at a commit, with the findings in it. */
public class CodeSnippet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The region of code. */
	@JsonProperty("location")
	private final TextRegionLocation location;

	/** The commit at which the code was taken. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The ids of the findings in the snippet. */
	@JsonProperty("findingIds")
	private final List<String> findingIds;

	/** When the snippet was created. */
	@JsonProperty("timeCreated")
	private final long timeCreated;

	/** Whether the snippet is rendered from its finding rather than from the region. */
	@JsonProperty("shouldRenderFromFinding")
	private final boolean renderFromFinding;

	/** Creates the snippet. */
	public CodeSnippet(TextRegionLocation location, CommitDescriptor commit, List<String> findingIds,
			long timeCreated, boolean renderFromFinding) {
		this.location = location;
		this.commit = commit;
		this.findingIds = findingIds == null ? new ArrayList<>() : new ArrayList<>(findingIds);
		this.timeCreated = timeCreated;
		this.renderFromFinding = renderFromFinding;
	}

	/** Returns the region of code. */
	public TextRegionLocation getLocation() {
		return location;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CodeSnippet)) {
			return false;
		}
		CodeSnippet that = (CodeSnippet) other;
		return Objects.equals(location, that.location) && Objects.equals(commit, that.commit)
				&& findingIds.equals(that.findingIds) && timeCreated == that.timeCreated
				&& renderFromFinding == that.renderFromFinding;
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, commit, findingIds, timeCreated, renderFromFinding);
	}
}
