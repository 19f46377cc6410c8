// Stand-in for the host engine's org.solmerio.engine.index.issue_reference.IssueReference (not part of this program): only the members this program calls.
package org.solmerio.engine.index.issue_reference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A reference from the code of a file to an issue (or spec item): the issue's id, the kind of reference and the
 * regions (with the offset of the comment they are in) where the id is mentioned.
 */
public class IssueReference implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the referenced issue. */
	private final MelnevoIssueId id;

	/** The kind of reference. */
	private final EIssueReferenceType type;

	/** The uniform path of the referencing file. */
	private final String uniformPath;

	/** The regions of the mentions, each with the offset of its comment. */
	private final List<Pair<Integer, OffsetBasedRegion>> regions = new ArrayList<>();

	/** Creates a reference without regions. */
	public IssueReference(MelnevoIssueId id, EIssueReferenceType type, String uniformPath) {
		this.id = id;
		this.type = type;
		this.uniformPath = uniformPath;
	}

	/** Returns the id of the referenced issue. */
	public MelnevoIssueId getId() {
		return id;
	}

	/** Returns the kind of reference. */
	public EIssueReferenceType getType() {
		return type;
	}

	/** Returns the uniform path of the referencing file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Adds the region of a mention within the comment at the offset. */
	public void addRegion(int commentOffset, OffsetBasedRegion region) {
		regions.add(Pair.createPair(commentOffset, region));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IssueReference)) {
			return false;
		}
		IssueReference other = (IssueReference) o;
		return id.equals(other.id) && type == other.type && Objects.equals(uniformPath, other.uniformPath)
				&& regions.equals(other.regions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type, uniformPath, regions);
	}
}
