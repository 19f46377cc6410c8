// Stand-in for the host engine's org.solmerio.engine.index.shared.ProjectInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the project index knows about a project: its ids, name and whether it is being deleted or re-analyzed. */
public class ProjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The internal id. */
	private final InternalProjectId internalId;

	/** The public ids; the first is the primary one. */
	private final List<PublicProjectId> publicIds;

	/** The name. */
	private final String name;

	/** Whether the project is being deleted. */
	private final boolean deleting;

	/** Whether the project is being re-analyzed. */
	private final boolean reanalyzing;

	/** Creates the info. */
	public ProjectInfo(InternalProjectId internalId, List<PublicProjectId> publicIds, String name, boolean deleting,
			boolean reanalyzing) {
		this.internalId = internalId;
		this.publicIds = new ArrayList<>(publicIds);
		this.name = name;
		this.deleting = deleting;
		this.reanalyzing = reanalyzing;
	}

	/** Returns the internal id. */
	public InternalProjectId getInternalId() {
		return internalId;
	}

	/** Returns the internal id. */
	public InternalProjectId getId() {
		return internalId;
	}

	/** Returns the primary public id. */
	public PublicProjectId getPrimaryPublicId() {
		return publicIds.get(0);
	}

	/** Returns all public ids, the primary one first. */
	public List<PublicProjectId> getPublicIds() {
		return Collections.unmodifiableList(publicIds);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns whether the project is being deleted. */
	public boolean isDeleting() {
		return deleting;
	}

	/** Returns whether the project is being deleted or re-analyzed. */
	public boolean isDeletingOrReanalyzing() {
		return deleting || reanalyzing;
	}
}
