package com.melnevo.index.repository.git.github.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.egit.github.core.RepositoryId;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

/** Updates a check run on a local stand-in of the GitHub API. */
class GitHubCheckRunServiceTest {

	/** The PATCH names the check run's fields as GitHub's API does, in snake case. */
	@Test
	void patchUsesGitHubFieldNames() throws Exception {
		AtomicReference<String> request = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			request.set(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			CheckRun checkRun = new CheckRun("melnevo-findings", "abc123");
			checkRun.setStatus("completed");
			checkRun.setConclusion("failure");
			CheckRun.CheckRunAnnotation annotation = new CheckRun.CheckRunAnnotation("src/A.java", "Long method");
			annotation.setStartLine(3);
			annotation.setEndLine(9);
			annotation.setAnnotationLevel("warning");
			CheckRun.Output output = new CheckRun.Output("Added Findings");
			output.setAnnotations(new CheckRun.CheckRunAnnotation[] { annotation });
			checkRun.setOutput(output);
			ExtendedGitHubClient client = new ExtendedGitHubClient("localhost", server.getAddress().getPort(), "http")
					.setOAuth2Token("token");
			new GitHubCheckRunService(client).updateCheckRun(RepositoryId.create("owner", "repo"), "42", checkRun);

			// The limit of 3 keeps the JSON body whole even if it contains spaces.
			String[] parts = request.get().split(" ", 3);
			assertEquals("PATCH", parts[0]);
			assertEquals("/api/v3/repos/owner/repo/check-runs/42", parts[1]);
			JsonNode body = JsonUtils.deserializeFromJson(parts[2]);
			assertEquals("abc123", body.path("head_sha").asText());
			assertEquals("completed", body.path("status").asText());
			JsonNode sent = body.path("output").path("annotations").path(0);
			assertEquals(3, sent.path("start_line").asInt());
			assertEquals(9, sent.path("end_line").asInt());
			assertEquals("warning", sent.path("annotation_level").asText());
		} finally {
			server.stop(0);
		}
	}
}
