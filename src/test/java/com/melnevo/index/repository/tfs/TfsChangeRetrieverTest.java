/*
 * Runs the TFVC connector's steps and revision resolver against an in-process HTTP server. The
 * server answers the TFVC REST API from the CHANGESETS table. One handler dispatches on the path
 * after "_apis/", rebuilds the file tree at the requested version for item requests, and answers
 * 401 unless Basic credentials of the right user and password are sent. run() stores the account
 * credentials and starts a step through the engine's step runner. The tests then read the commit,
 * log, change and content indexes or the connector status.
 */
package com.melnevo.index.repository.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.IndexServerStart;
import com.melnevo.index.repository.RevisionResolverFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Runs the TFVC change retriever, content updater and revision resolver against a local server that answers the TFVC
 * REST API for a project {@code $/P} with two changesets: 1 adds A.java, 2 edits A.java and adds B.java.
 */
class TfsChangeRetrieverTest {

	/**
	 * This is the only header accepted. Runs with the password "secret" produce it, while "wrong"
	 * makes every request fail with 401.
	 */
	private static final String AUTHORIZATION = "Basic "
			+ Base64.getEncoder().encodeToString("anna:secret".getBytes(StandardCharsets.UTF_8));

	/** The changesets: id, date, author, comment, then path, change type and content of each change. */
	private static final List<List<String>> CHANGESETS = List.of(
			List.of("1", "2024-01-01T10:00:00Z", "anna", "Add A", "$/P/A.java", "add", "class A {}"),
			List.of("2", "2024-01-02T10:00:00Z", "bob", "Edit A, add B", "$/P/A.java", "edit", "class A { int x; }",
					"$/P/B.java", "add, encoding", "class B {}"));

	/**
	 * Serialises the handler's maps and lists into the JSON response bodies.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	private HttpServer server;

	/**
	 * The collection URI contains the random port and is also the URL stored with the account's
	 * credentials.
	 */
	private String collectionUri;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so parallel runs do not collide.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/tfs/DefaultCollection/_apis/", this::answer);
		server.start();
		collectionUri = "http://localhost:" + server.getAddress().getPort() + "/tfs/DefaultCollection";
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	/** Answers a request of the TFVC REST API; 401 without the right credentials. */
	private void answer(HttpExchange exchange) throws IOException {
		// getQuery() returns the decoded query, so values such as "$/P/A.java" arrive readable.
		// Each parameter is split at its first '=', and a repeated name keeps its last value.
		Map<String, String> query = new HashMap<>();
		for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
			query.put(parameter.substring(0, parameter.indexOf('=')), parameter.substring(parameter.indexOf('=') + 1));
		}
		// Stripping the prefix turns, for example, ".../_apis/tfvc/changesets/2/changes" into
		// "tfvc/changesets/2/changes".
		String path = exchange.getRequestURI().getPath().replaceAll(".*/_apis/", "");
		Object answer;
		if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			// A null answer selects status 401 below, and Jackson writes it as the body "null".
			answer = null;
		} else if (path.equals("connectionData")) {
			answer = Map.of("authenticatedUser", Map.of("providerDisplayName", "anna"));
		} else if (path.equals("tfvc/changesets")) {
			// Without fromId every changeset is listed. With fromId=2 only changeset 2 is
			// returned.
			int fromId = Integer.parseInt(query.getOrDefault("searchCriteria.fromId", "1"));
			answer = list(CHANGESETS.stream().filter(changeset -> Integer.parseInt(changeset.get(0)) >= fromId)
					.map(TfsChangeRetrieverTest::changeset).toList());
		} else if (path.matches("tfvc/changesets/\\d+")) {
			// Changeset ids start at 1, so "tfvc/changesets/2" reads CHANGESETS.get(1).
			answer = changeset(CHANGESETS.get(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) - 1));
		} else if (path.matches("tfvc/changesets/\\d+/changes")) {
			List<String> changeset = CHANGESETS.get(Integer.parseInt(path.split("/")[2]) - 1);
			List<Object> changes = new ArrayList<>();
			// A changeset's changes start at index 4 and take three entries each (path, type,
			// content). Changeset 2 therefore has changes at i=4 and i=7.
			for (int i = 4; i < changeset.size(); i += 3) {
				changes.add(Map.of("item", Map.of("path", changeset.get(i), "version", Integer.parseInt(changeset.get(0))),
						"changeType", changeset.get(i + 1)));
			}
			// Only the page with $skip=0 holds changes. Any later skip gets an empty list, which
			// ends the retriever's paging.
			answer = list(query.get("$skip").equals("0") ? changes : List.of());
		} else {
			// Every other path is treated as an item request.
			answer = items(query);
		}
		// Only downloaded file content is a String, and it is sent raw instead of as a JSON
		// string.
		byte[] body = answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8)
				: JSON.writeValueAsBytes(answer);
		exchange.sendResponseHeaders(answer == null ? 401 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/** Answers an item request: the items below the scope path, or an item's JSON or content, in the version. */
	private static Object items(Map<String, String> query) {
		// Without a version the newest changeset, 2, is used.
		int version = Integer.parseInt(query.getOrDefault("versionDescriptor.version", "2"));
		Map<String, List<String>> files = new TreeMap<>();
		// Later changesets overwrite earlier entries. At version 2, A.java maps to ["2", "class A
		// { int x; }"] and B.java to ["2", "class B {}"], while version 1 knows only A.java.
		for (List<String> changeset : CHANGESETS.subList(0, version)) {
			for (int i = 4; i < changeset.size(); i += 3) {
				files.put(changeset.get(i), List.of(changeset.get(0), changeset.get(i + 2)));
			}
		}
		String path = query.get("path");
		// Without a path the whole scope is listed: the folder $/P, then its files in the
		// TreeMap's sorted path order.
		if (path == null) {
			List<Object> items = new ArrayList<>(List.of(Map.of("path", "$/P", "isFolder", true, "version", version)));
			files.forEach((file, entry) -> items.add(Map.of("path", file, "version", Integer.parseInt(entry.get(0)))));
			return list(items);
		}
		if (query.containsKey("download")) {
			return files.get(path).get(1);
		}
		// Item metadata reports the version of the last changeset that touched the file.
		return Map.of("path", path, "version", Integer.parseInt(files.get(path).get(0)));
	}

	private static Map<String, Object> changeset(List<String> changeset) {
		return Map.of("changesetId", Integer.parseInt(changeset.get(0)), "createdDate", changeset.get(1), "author",
				Map.of("uniqueName", changeset.get(2)), "comment", changeset.get(3));
	}

	private static Map<String, Object> list(List<?> values) {
		// Wraps values the way TFVC list responses do, with a count and a "value" array.
		return Map.of("count", values.size(), "value", values);
	}

	/** Runs the step as the engine's step runner does, with the connector's parameters and the account's password. */
	private void run(IndexServerStart start, InternalProjectId project, Class<?> step, String password)
			throws Exception {
		start.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("tfs-account", collectionUri, "anna", password));
		// The block parameters point the step at the stored account and at the scope "$/P", with
		// "main" as the default branch. The trigger is named after the step's class.
		start.getStepRunner().runTrigger(project, new TriggerBuilder(step).addBlockParameter("connection-identifier",
				"tfs").addBlockParameter("account-identifier", "tfs-account").addBlockParameter("default-branch-name",
						"main").addBlockParameter("path-suffix", "$/P").build(step.getSimpleName()));
	}

	/** Both changesets are stored with their changes, and the content of their files at the newest. */
	@Test
	void storesChangesetsAndContent() throws Exception {
		IndexServerStart start = new IndexServerStart();
		InternalProjectId project = InternalProjectId.create();
		// The content updater runs second because it reads the changesets that the retriever has
		// stored.
		run(start, project, TfsChangeRetriever.class, "secret");
		run(start, project, TfsContentUpdater.class, "secret");

		CommitResolvingStorageSystem storage = start.getIndexLayer().openProjectStorageSystem(project);
		List<ParentedCommitDescriptor> commits = storage.openProjectIndex(CommitDescriptorIndex.class, null)
				.getCommitsForBranch("main");
		// These are the changesets' createdDate values in epoch milliseconds. They are 86400000
		// ms, one day, apart.
		assertEquals(List.of(1704103200000L, 1704189600000L),
				commits.stream().map(ParentedCommitDescriptor::getTimestamp).toList());
		RepositoryLogIndex log = storage.openProjectIndex(RepositoryLogIndex.class, null);
		assertEquals("bob: Edit A, add B", log.getEntry(commits.get(1)).getAuthor() + ": "
				+ log.getEntry(commits.get(1)).getMessage());
		// The change index is keyed by the commit's service-call format, and each value is a list
		// of RepositoryChangeEntry.
		RepositoryChangeIndex changeIndex = storage.openProjectIndex(RepositoryChangeIndex.class,
				"single-repositorychanges", null);
		List<String> changes = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			for (Object entry : (List<?>) changeIndex.getValue(commit.toServiceCallFormat())) {
				changes.add(((RepositoryChangeEntry) entry).getUniformPath() + " "
						+ ((RepositoryChangeEntry) entry).getChangeType());
			}
		}
		// Uniform paths drop the "$/P/" scope, and the change type "add, encoding" still counts as
		// ADD.
		assertEquals(List.of("A.java ADD", "A.java EDIT", "B.java ADD"), changes);

		// Reading at the second commit's timestamp gives the content as of the newest changeset.
		TokenElementIndex content = storage.openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp("main", commits.get(1).getTimestamp()));
		assertEquals("class A { int x; }", content.getValue("A.java").getText());
		assertEquals("class B {}", content.getValue("B.java").getText());
	}

	/** A wrong password leaves the connector down with the connector's message. */
	@Test
	void wrongPasswordMarksConnectorDown() throws Exception {
		IndexServerStart start = new IndexServerStart();
		InternalProjectId project = InternalProjectId.create();
		// Only the retriever runs, because the failed connection is enough to set the status.
		run(start, project, TfsChangeRetriever.class, "wrong");

		MetaIndex metaIndex = start.getIndexLayer().openProjectStorageSystem(project).openProjectIndex(MetaIndex.class,
				MetaIndex.NAME, null);
		// The status is stored under "connector-status:" plus the connection identifier. It names
		// the collection URI and the server root that answered 401.
		assertEquals(Optional.of("down: Cannot connect to " + collectionUri + ": Access denied to http://localhost:"
				+ server.getAddress().getPort() + "/ (HTTP 401): check the user name and password"),
				metaIndex.getStringValue("connector-status:tfs"));
	}

	/** Without branch analysis a changeset resolves to the connector's configured default branch. */
	@Test
	void resolvesChangesetToConfiguredDefaultBranch() throws Exception {
		GlobalStorageSystem globalStorage = new IndexServerStart().getIndexLayer().openGlobalStorageSystem();
		globalStorage.openGlobalIndex(ExternalCredentialsIndex.class)
				.setExternalCredentials(new ExternalCredentials("tfs-account", collectionUri, "anna", "secret"));
		// The proxy answers every call with the global storage system, whatever method is called.
		IMelnevoServiceInfo serviceInfo = (IMelnevoServiceInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMelnevoServiceInfo.class }, (proxy, method, arguments) -> globalStorage);
		// Options are given by display name. Branch analysis is off, so the default branch "trunk"
		// applies to every changeset.
		ConnectorConfiguration configuration = new ConnectorConfiguration("Azure DevOps TFVC", Map.of("Account",
				"tfs-account", "Path suffix", "$/P", "Enable branch analysis", "false", "Default branch name", "trunk"));

		// Changeset "1" resolves to "trunk" at the first changeset's timestamp, which the resolver
		// fetches from the server.
		assertEquals(Optional.of(new CommitDescriptor("trunk", 1704103200000L)), RevisionResolverFactory
				.getRevisionResolver(serviceInfo, configuration, null).get().resolveToCommitDescriptor("1"));
	}
}
