/*
 * Checks that the GitLab merge request synchronizer removes a stored open request only after the
 * server answers 404 for it. A local HTTP server answers every path ending in "/merge_requests"
 * with an empty JSON array and status 200. It answers every other path under the project API with
 * a JSON message and the status held in a shared one-element array, which the test changes between
 * runs. The synchronizer's private fields are set by reflection to point at this server, and it is
 * then executed twice against the same in-memory merge request index.
 */
package com.melnevo.index.merge_request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestSynchronizer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the GitLab merge request synchronization against a local GitLab API. */
class GitLabMergeRequestSynchronizerTest {

	/** Sets the named field of the object, declared in the class. */
	private static void set(Object object, Class<?> declaringClass, String name, Object value) throws Exception {
		// getDeclaredField looks only at the given class, so a field inherited from a superclass
		// needs that superclass as declaringClass, as with externalCredentialsIndex below.
		Field field = declaringClass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	/**
	 * A stored open request that the server no longer lists is removed once the server answers 404 for it; on a server
	 * error it stays.
	 */
	@Test
	void vanishedMergeRequestIsRemoved() throws Exception {
		// Held in an array because the handler lambda may capture only effectively final locals;
		// changing the element between runs changes what the handler answers.
		int[] status = { 500 };
		// Port 0 lets the system choose a free port, which is read back through
		// getAddress().getPort() when the credentials are built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/api/v4/projects/", exchange -> {
			boolean list = exchange.getRequestURI().getPath().endsWith("/merge_requests");
			byte[] body = (list ? "[]" : "{\"message\": \"" + status[0] + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(list ? 200 : status[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			ExternalCredentialsIndex credentials = new ExternalCredentialsIndex(new InMemoryStore());
			credentials.setExternalCredentials(new ExternalCredentials("gitlab",
					"http://localhost:" + server.getAddress().getPort(), null, "token"));
			GitLabMergeRequestSynchronizer synchronizer = new GitLabMergeRequestSynchronizer();
			set(synchronizer, GitLabMergeRequestSynchronizer.class, "repositoryName", "group/project");
			set(synchronizer, GitLabMergeRequestSynchronizer.class, "accountIdentifier", "gitlab");
			set(synchronizer, MergeRequestSynchronizerBase.class, "externalCredentialsIndex", credentials);
			synchronizer.mergeRequestIndex = new MergeRequestIndex(new InMemoryStore());
			synchronizer.mergeRequestIndex.reassociateMergeRequest(new MergeRequest(
					new MergeRequestIdentifier("group/project", 7), EMergeRequestStatus.OPEN, "Feature",
					new MergeRequestProvider.SourceBranchAndCommit("feature", "abc123"), "main"));

			// The list answer is empty, so only the per-request answer, here 500, decides the
			// outcome; the count of 1 shows the empty list alone does not drop the request.
			synchronizer.execute();
			assertEquals(1, synchronizer.mergeRequestIndex.getAllMergeRequests().size());

			status[0] = 404;
			synchronizer.execute();
			assertEquals(0, synchronizer.mergeRequestIndex.getAllMergeRequests().size());
		} finally {
			// Stopping with delay 0 ends the server at once, even when an assertion has failed.
			server.stop(0);
		}
	}
}
