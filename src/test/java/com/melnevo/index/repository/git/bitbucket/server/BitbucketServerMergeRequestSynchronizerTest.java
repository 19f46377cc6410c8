package com.melnevo.index.repository.git.bitbucket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationFixture.Server;
import com.melnevo.index.merge_request.MergeRequestIndex;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/** Synchronizes the open pull requests of a local server that answers in two pages. */
class BitbucketServerMergeRequestSynchronizerTest {

	private static final String PULL_REQUESTS = "/rest/api/1.0/projects/PRJ/repos/app/pull-requests";

	/** Both pages are read and each pull request lands in the merge request index. */
	@Test
	void readsAllPages() throws Exception {
		try (Server server = new Server("GET " + PULL_REQUESTS + ".*start=1", page(2, "true", 0),
				"GET " + PULL_REQUESTS + ".*", page(1, "false", 1))) {
			ExternalCredentialsIndex credentialsIndex = new ExternalCredentialsIndex(new InMemoryStore());
			credentialsIndex.setExternalCredentials(new ExternalCredentials("bb", server.getUrl(), "user", "secret"));
			MergeRequestIndex mergeRequestIndex = new MergeRequestIndex(new InMemoryStore());
			BitbucketServerMergeRequestSynchronizer synchronizer = new BitbucketServerMergeRequestSynchronizer();
			set(synchronizer, "repositoryName", "PRJ/repos/app");
			set(synchronizer, "accountIdentifier", "bb");
			set(synchronizer, "mergeRequestIndex", mergeRequestIndex);
			set(synchronizer, "externalCredentialsIndex", credentialsIndex);

			synchronizer.execute();

			assertEquals(List.of("GET " + PULL_REQUESTS + "?limit=10000 ",
					"GET " + PULL_REQUESTS + "?limit=10000&start=1 "), server.requests);
			assertEquals(List.of("feature-1 <- PR 1", "feature-2 <- PR 2"),
					mergeRequestIndex.getAllMergeRequests().stream()
							.map(request -> request.getSourceBranch() + " <- " + request.getTitle()).sorted()
							.collect(Collectors.toList()));
		}
	}

	/** Returns a page holding the one open pull request with the id. */
	private static String page(int id, String isLastPage, int nextPageStart) {
		String repository = "{\"slug\": \"app\", \"project\": {\"key\": \"PRJ\"}}";
		return "{\"size\": 1, \"limit\": 1, \"isLastPage\": " + isLastPage + ", \"nextPageStart\": " + nextPageStart
				+ ", \"values\": [{\"id\": " + id + ", \"version\": 0, \"state\": \"OPEN\", \"title\": \"PR " + id
				+ "\", \"fromRef\": {\"displayId\": \"feature-" + id + "\", \"latestCommit\": \"c" + id
				+ "\", \"repository\": " + repository + "}, \"toRef\": {\"displayId\": \"main\", \"latestCommit\": "
				+ "\"m\", \"repository\": " + repository + "}}]}";
	}

	/** Sets a field as the engine does before it runs a step. */
	private static void set(Object step, String name, Object value) throws ReflectiveOperationException {
		Field field = ReflectionUtils.getField(step.getClass(), name);
		if (field == null) {
			throw new NoSuchFieldException(name);
		}
		field.setAccessible(true);
		field.set(step, value);
	}
}
