// Stand-in for the host engine's com.melnevo.commons.links.MelnevoProjectLinkProvider (not part of this program): only the members this program calls.
package com.melnevo.commons.links;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates links into the web interface for a project. */
public class MelnevoProjectLinkProvider {

	/** The base URL of the server (without trailing slash). */
	protected final String baseUrl;

	/** The id of the project. */
	protected final IProjectId projectId;

	/** Constructor. */
	public MelnevoProjectLinkProvider(String baseUrl, IProjectId projectId) {
		this.baseUrl = StringUtils.stripSuffix(baseUrl, "/");
		this.projectId = projectId;
	}

	/** Returns the encoded project id, as it is used in links. */
	protected String getEncodedProjectId() {
		return encode(projectId.asText());
	}

	/** Returns the link to the details of a merge request. */
	public String createMergeRequestDetailsLink(MergeRequestIdentifier identifier) {
		return baseUrl + "/delta/merge-requests/" + getEncodedProjectId() + "?id=" + encode(identifier.toString());
	}

	/** Returns the link to the issue perspective for an issue. */
	public String createIssuePerspectiveLink(String issueId, boolean hideResolvedFindings) {
		return baseUrl + "/issues/" + getEncodedProjectId() + "?id=" + encode(issueId) + "&hide-resolved-findings="
				+ hideResolvedFindings;
	}

	/** Returns the link to the logo image. */
	public String createMelnevoLogoLink() {
		return baseUrl + "/images/logo.svg";
	}

	/** Returns the URL of a badge image that shows the numbers of added, changed-code and removed findings. */
	public String createStaticFindingsBadgeUrl(int added, int inChangedCode, int removed) {
		return baseUrl + "/api/badges/findings?added=" + added + "&in-changed-code=" + inChangedCode + "&removed="
				+ removed;
	}

	/** Returns the URL of a badge image that shows the number of impacted spec items. */
	public String createStaticSpecItemsBadgeUrl(int impactedSpecItems) {
		return baseUrl + "/api/badges/spec-items?impacted=" + impactedSpecItems;
	}

	/** URL-encodes the text. */
	protected static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
