package com.melnevo.index.repository.git.github.services;

import java.io.IOException;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.service.GitHubService;

/** Service for the meta information ({@code GET /meta}) of a GitHub instance. */
public class GitHubMetaInfoService extends GitHubService {

	/** The endpoint of the meta information. */
	private static final String SEGMENT_META = "/meta";

	public GitHubMetaInfoService(GitHubClient client) {
		super(client);
	}

	/** Returns the meta information of a GitHub Enterprise instance, which includes its installed version. */
	public MetaInfo getMetaInfoForEnterpriseInstance() throws IOException {
		GitHubRequest request = createRequest();
		// Relative path; the client adds its base URI.
		request.setUri(SEGMENT_META);
		request.setType(MetaInfo.class);
		// The cast holds because setType made the client parse the body as a MetaInfo.
		return (MetaInfo) client.get(request).getBody();
	}

	/** The meta information of a GitHub instance. */
	public static class MetaInfo {

		/**
		 * The installed version (only given by GitHub Enterprise), e.g. "3.9.2"; the client's JSON reader maps it
		 * from "installed_version".
		 */
		private String installedVersion;

		/** Returns the installed version (only given by GitHub Enterprise). */
		public String getInstalledVersion() {
			// Null when the response carries no installed version.
			return installedVersion;
		}
	}
}
