/*
 * Stubs a local server with four request patterns: the pull request, an empty comment list, a
 * parsed diff that adds src/A.java with one changed new line (3), and a catch-all answering every
 * PUT or POST with an empty object. The shared fixture then runs the SCM-Manager trigger at the
 * source side against that server, and the test inspects the comment POSTs the server recorded.
 */
package com.melnevo.index.repository.git.scm_manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.merge_request.MergeRequestAnnotationFixture;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the SCM-Manager pull request annotation against a local server. */
class ScmManagerMergeRequestAnnotationTriggerTest {

	/** The finding the pull request adds is posted as a comment on its line of the changed file. */
	@Test
	void postsInlineComment() throws Exception {
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(
				"GET /scm/api/v2/melnevo/pull-request/space/repo/1", "{\"id\": \"1\", \"title\": \"Add A\", "
						+ "\"source\": \"feature\", \"target\": \"main\", \"status\": \"OPEN\", \"sourceRevision\": \"r2\"}",
				"GET /scm/api/v2/melnevo/pull-request/comments/space/repo/1", "{\"_embedded\": {"
						+ "\"pullRequestComments\": []}}",
				"GET /scm/api/v2/repositories/space/repo/incoming/feature/main/diff/parsed", "{\"files\": [{"
						+ "\"newPath\": \"src/A.java\", \"type\": \"add\", \"hunks\": [{\"content\": \"@@ -0,0 +1,5 @@\", "
						+ "\"newStart\": 1, \"newLines\": 5, \"changes\": [{\"newLineNumber\": 3}]}]}]}",
				"(PUT|POST) .*", "{}")) {
			// The third argument is a JSON fragment setting the repository name to space/repo, the
			// path segment every stubbed URL uses.
			MergeRequestAnnotationFixture fixture = new MergeRequestAnnotationFixture("SCM-Manager",
					server.getUrl() + "scm", ", \"Repository name\": \"space/repo\"");
			fixture.runAtSource(ScmManagerMergeRequestAnnotationTrigger.class);

			// Exactly one comment is expected; on failure the message lists every request the
			// server saw.
			List<String> comments = server.getRequests("POST /scm/api/v2/melnevo/pull-request/comments/space/repo/1");
			assertEquals(1, comments.size(), server.requests.toString());
			assertTrue(comments.get(0).contains("\"file\":\"src/A.java\""), comments.get(0));
			assertTrue(comments.get(0).contains("\"newLineNumber\":3"), comments.get(0));
			// This text appears in none of the stubbed responses, so it comes from the finding the
			// fixture supplies.
			assertTrue(comments.get(0).contains("Name `a` is too short"), comments.get(0));
		}
	}
}
