package com.melnevo.index.repository.git.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationFixture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Runs the GitHub pull request annotation against a local GitHub Enterprise server. */
class GitHubMergeRequestAnnotationTriggerTest {

	/** The finding the pull request adds is an annotation of the check run on its line of the changed file. */
	@Test
	void createsCheckRunWithAnnotation() throws Exception {
		// The route keys are patterns, so the files route matches with any query string. A request
		// that matches no route, such as one for a new installation token, finds no answer here.
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(
				"GET /api/v3/repos/owner/repo/pulls/1", "{\"number\": 1, \"state\": \"open\", \"title\": \"Add A\", "
						+ "\"head\": {\"ref\": \"feature\", \"sha\": \"r2\"}, \"base\": {\"ref\": \"main\"}}",
				"GET /api/v3/repos/owner/repo/pulls/1/files.*", "[{\"filename\": \"src/A.java\", \"status\": \"added\"}]",
				"POST /api/v3/repos/owner/repo/check-runs", "{\"id\": 5}")) {
			MergeRequestAnnotationFixture fixture = new MergeRequestAnnotationFixture("GitHub", server.getUrl(),
					", \"Repository name\": \"owner/repo\"");
			SchemaAwareStorageSystem global = fixture.start.getIndexLayer().openGlobalStorageSystem();
			GitHubApplicationDescription application = new GitHubApplicationDescription();
			application.appId = "7";
			application.serverUrl = server.getUrl();
			ServerOptionRegistry.getInstance().putOption("server", GitHubApplicationDescription.OPTION_NAME, "7",
					application, global.openGlobalIndex(ServerOptionIndex.class));
			global.openGlobalIndex(GitHubInstallationIndex.class).addInstallation(server.getUrl(), "owner", 42, 7);
			// The key names installation 42 of this server, so the trigger takes this stored token
			// instead of asking the server for one.
			global.openGlobalIndex(AccessTokenIndex.class).putToken("github-installation:" + server.getUrl() + ":42",
					"token", Long.MAX_VALUE);
			fixture.runAtSource(GitHubMergeRequestAnnotationTrigger.class);

			List<String> checkRuns = server.getRequests("POST /api/v3/repos/owner/repo/check-runs");
			assertEquals(1, checkRuns.size(), server.requests.toString());
			assertTrue(checkRuns.get(0).matches("(?s).*\"annotations\":\\[\\{\"path\":\"src/A.java\",\"start_line\":3,"
					+ ".*Name `a` is too short.*"), checkRuns.get(0));
		}
	}
}
