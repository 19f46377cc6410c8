package com.melnevo.index.repository.git.azure_devops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.merge_request.MergeRequestAnnotationFixture;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs the Azure DevOps pull request annotation against a local server. */
class AzureDevOpsGitMergeRequestAnnotationTriggerTest {

	/** The finding the pull request adds is posted as a thread on its line of the changed file. */
	@Test
	void postsInlineThread() throws Exception {
		String pullRequest = "{\"pullRequestId\": 1, \"status\": \"active\", \"title\": \"Add A\", "
				+ "\"sourceRefName\": \"refs/heads/feature\", \"targetRefName\": \"refs/heads/main\", "
				+ "\"lastMergeSourceCommit\": {\"commitId\": \"r2\"}}";
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(
				"GET /tfs/project/_apis/git/pullrequests/1\\?.*", pullRequest,
				"GET .*/iterations\\?.*", "{\"count\": 2, \"value\": [{}, {}]}",
				"GET .*/iterations/2/changes\\?.*", "{\"changeEntries\": [{\"changeType\": \"add\", "
						+ "\"item\": {\"path\": \"/src/A.java\"}}]}",
				"GET .*/threads\\?.*", "{\"count\": 0, \"value\": []}", "(POST|PATCH) .*", "{}")) {
			MergeRequestAnnotationFixture fixture = new MergeRequestAnnotationFixture("Azure DevOps Git",
					server.getUrl() + "tfs", ", \"Repository name\": \"project/repo\"");
			fixture.runAtSource(AzureDevOpsGitMergeRequestAnnotationTrigger.class);

			List<String> threads = server.getRequests("POST /tfs/project/_apis/git/repositories/repo/pullRequests/1/threads.*");
			assertEquals(1, threads.size(), server.requests.toString());
			assertTrue(threads.get(0).contains("\"filePath\":\"/src/A.java\",\"rightFileStart\":{\"line\":3"));
			assertTrue(threads.get(0).contains("Name `a` is too short"));
		}
	}
}
