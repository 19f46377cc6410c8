package com.melnevo.index.repository.git.bitbucket.cloud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Reads paged listings of Bitbucket Cloud from a local server. */
class BitbucketCloudClientTest {

	/** A repository on the second page of the installation's repositories is found. */
	@Test
	void findsRepositoryOnSecondPage() throws Exception {
		HttpServer server = startServer(Map.of("/2.0/repositories/team/",
				"{\"values\": [{\"slug\": \"a\"}], \"next\": \"%s/2.0/repositories/team/?page=2\"}",
				"/2.0/repositories/team/?page=2", "{\"values\": [{\"slug\": \"b\"}]}"));
		try {
			assertTrue(createClient(server).getInstallationRepositories().getRepositoryByName("b").isPresent());
		} finally {
			server.stop(0);
		}
	}

	/** A collaborator on the second page of the repository's permissions is listed. */
	@Test
	void listsCollaboratorOnSecondPage() throws Exception {
		String path = "/2.0/teams/team/permissions/repositories/?q=repository.full_name=%22team/a%22";
		HttpServer server = startServer(Map.of(path + "&fields=next,values.user.nickname",
				"{\"values\": [{\"user\": {\"nickname\": \"x\"}}], \"next\": \"%s" + path + "&page=2\"}",
				path + "&page=2", "{\"values\": [{\"user\": {\"nickname\": \"y\"}}]}"));
		try {
			assertEquals(List.of("x", "y"), createClient(server).getCollaboratorUsernames("team/a"));
		} finally {
			server.stop(0);
		}
	}

	/** An open pull request on the second page of the repository's pull requests is listed. */
	@Test
	void listsPullRequestOnSecondPage() throws Exception {
		String path = "/2.0/repositories/team/a/pullrequests/?";
		HttpServer server = startServer(Map.of(path + "fields=next," + String.join(",",
				BitbucketCloudPullRequest.PullRequests.FIELDS), "{\"values\": [{\"id\": 1}], \"next\": \"%s" + path
				+ "page=2\"}", path + "page=2", "{\"values\": [{\"id\": 2}]}"));
		try {
			assertEquals(2, createClient(server).getAllOpenPullRequests("team/a").getValues().length);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Starts a local server answering each path and query with its JSON, where "%s" stands for its own URL, and any
	 * other with an empty page.
	 */
	private static HttpServer startServer(Map<String, String> answers) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String answer = answers.getOrDefault(exchange.getRequestURI().toString(), "{\"values\": []}");
			byte[] bytes = answer.replace("%s", "http://localhost:" + server.getAddress().getPort())
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Creates a client of the installation of user "team" against the local server, with a stored token. */
	private static BitbucketCloudClient createClient(HttpServer server) throws Exception {
		BitbucketInstallation installation = JsonUtils.deserializeFromJson(
				"{\"clientKey\": \"key\", \"principal\": {\"username\": \"team\"}}", BitbucketInstallation.class);
		AccessTokenIndex tokens = new AccessTokenIndex(new InMemoryStore());
		tokens.putToken("bitbucket-installation:key", "token", Long.MAX_VALUE);
		return new BitbucketCloudClient("http://localhost:" + server.getAddress().getPort(), installation, tokens);
	}
}
