// Stand-in for the host engine's com.melnevo.commons.links.MelnevoCommitLinkProvider (not part of this program): only the members this program calls.
package com.melnevo.commons.links;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;

/** Creates links into the web interface for a project at a commit. */
public class MelnevoCommitLinkProvider extends MelnevoProjectLinkProvider {

	/** The commit the links point to. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public MelnevoCommitLinkProvider(String baseUrl, IProjectId projectId, CommitDescriptor commit) {
		super(baseUrl, projectId);
		this.commit = commit;
	}

	/** Returns the commit parameter of the links. */
	private static String commitParameter(CommitDescriptor linkedCommit) {
		String time = linkedCommit.isHeadCommit() ? "HEAD" : String.valueOf(linkedCommit.getTimestamp());
		return "t=" + encode(linkedCommit.getBranchName() + ":" + time);
	}

	/** Returns the link to the details of the commit. */
	public String createCommitDetailsLink() {
		return baseUrl + "/activity/commit/" + getEncodedProjectId() + "?" + commitParameter(commit);
	}

	/** Returns the link to the commit alerts of the given commit. */
	public String createCommitAlertDetailsLink(CommitDescriptor alertCommit) {
		return baseUrl + "/activity/commit/" + getEncodedProjectId() + "?" + commitParameter(alertCommit)
				+ "&show-alerts=true";
	}

	/** Returns the link to the details of a finding. */
	public String createFindingsDetailLink(String findingId) {
		return baseUrl + "/findings/" + getEncodedProjectId() + "?id=" + encode(findingId) + "&"
				+ commitParameter(commit);
	}
}
