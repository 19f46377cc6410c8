package com.melnevo.index.repository.git.gerrit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.merge_request.MergeRequestAnnotationFixture;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the Gerrit review upload and blacklist vote against a local Gerrit server. */
class GerritTriggersTest {

	/** The answers of the server to the change's details and files and to a review. */
	private static final String[] GERRIT_ROUTES = { "GET /a/changes/1/detail", ")]}'\n{\"_number\": 1, \"status\": "
			+ "\"NEW\", \"branch\": \"main\"}", "GET /a/changes/1/revisions/r2/files/", ")]}'\n{\"/COMMIT_MSG\": {}, "
					+ "\"src/A.java\": {}}", "POST /a/changes/1/revisions/r2/review", ")]}'\n{}" };

	/** The review of the patch set comments on the line of the finding it adds. */
	@Test
	void uploadsReviewWithLineComment() throws Exception {
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(GERRIT_ROUTES)) {
			MergeRequestAnnotationFixture fixture = new MergeRequestAnnotationFixture("Gerrit", server.getUrl(), "",
					"gerrit-change-1/1");
			fixture.runAtSource(GerritAnalysisResultUploadTrigger.class);

			List<String> reviews = server.getRequests("POST /a/changes/1/revisions/r2/review");
			assertEquals(1, reviews.size(), server.requests.toString());
			assertTrue(reviews.get(0).matches("(?s).*\"comments\":\\{\"src/A.java\":\\[\\{.*Name `a` is too short.*"
					+ "\"start_line\":3.*"), reviews.get(0));
		}
	}
}
