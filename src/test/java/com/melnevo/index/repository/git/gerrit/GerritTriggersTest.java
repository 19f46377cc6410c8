/*
 * Tests the Gerrit connector and its triggers against the fixture's local server. The server is
 * built from alternating request patterns and response bodies, and it records the requests and
 * cookies it receives so the tests can check them afterwards. The review-upload trigger runs
 * through the fixture. The REST client's paging is exercised directly. The repository connection
 * runs over a bare clone created in advance, so only its change query reaches the server. The
 * blacklist trigger is first created by the connector descriptor's project configuration and then
 * run by a step runner.
 */
package com.melnevo.index.repository.git.gerrit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationFixture;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.GitRepositoryBase;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;

import eu.cqse.check.framework.scanner.ELanguage;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.StepRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** Runs the Gerrit review upload and blacklist vote against a local Gerrit server. */
class GerritTriggersTest {

	/** The answers of the server to the change's details and files and to a review. */
	private static final String[] GERRIT_ROUTES = { "GET /a/changes/1/detail", ")]}'\n{\"_number\": 1, \"status\": "
			+ "\"NEW\", \"branch\": \"main\"}", "GET /a/changes/1/revisions/r2/files/", ")]}'\n{\"/COMMIT_MSG\": {}, "
					+ "\"src/A.java\": {}}", "POST /a/changes/1/revisions/r2/review", ")]}'\n{}" };

	/** The review of the patch set comments on the line of the finding it adds. */
	@Test
	void uploadsReviewWithLineComment() throws Exception {
		// Every Gerrit body starts with the ")]}'" line that Gerrit puts in front of its JSON, so
		// the client has to strip that prefix before parsing.
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(GERRIT_ROUTES)) {
			MergeRequestAnnotationFixture fixture = new MergeRequestAnnotationFixture("Gerrit", server.getUrl(), "",
					"gerrit-change-1/1");
			fixture.runAtSource(GerritAnalysisResultUploadTrigger.class);

			List<String> reviews = server.getRequests("POST /a/changes/1/revisions/r2/review");
			// Passing the full request log as the failure message shows what was actually sent
			// when the count is not one.
			assertEquals(1, reviews.size(), server.requests.toString());
			assertTrue(reviews.get(0).matches("(?s).*\"comments\":\\{\"src/A.java\":\\[\\{.*Name `a` is too short.*"
					+ "\"start_line\":3.*"), reviews.get(0));
		}
	}

	/** Paging of open changes stops at an empty page, although the change before it flagged more changes. */
	@Test
	void openChangesPagingStopsAtEmptyPage() throws Exception {
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(
				"GET /a/changes/\\?.*[?&]S=0(&.*)?", ")]}'\n[{\"_number\": 1, \"_more_changes\": true}]",
				"GET /a/changes/\\?.*", ")]}'\n[]")) {
			// The client is given BASIC authentication to match the "/a/" prefix of the paths the
			// server answers.
			GerritRestClient client = new GerritRestClient(server.getUrl(), "user", "password", List.of(), 10,
					ERestClientAuthenticationMode.BASIC);
			// The preemptive timeout turns endless paging into a failure after 10 seconds instead
			// of a hanging build.
			List<ChangeInfo> changes = assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> client.getOpenChanges("p"));
			// One change means the client kept the first page's result and stopped when the next
			// page came back empty.
			assertEquals(1, changes.size(), server.requests.toString());
		}
	}

	/** The connection sends the configured cookies with its query for changes. */
	@Test
	void changeQuerySendsCookies(@TempDir Path workingDirectory) throws Exception {
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(
				"GET /a/changes/\\?.*", ")]}'\n[]")) {
			// getRefSpecs triggers the query for open changes, which is the request that carries
			// the cookies.
			try (GerritRepositoryConnection connection = connect(server, workingDirectory, List.of("session=s1"), null)) {
				connection.getRefSpecs();
			}
			// The cookies are compared exactly, so each configured cookie has to arrive unchanged
			// and no extra cookie may be added.
			assertEquals(List.of("session=s1"), server.cookies, server.requests.toString());
		}
	}

	/** The merge request of a change abandoned since the last scan stays in the index, with status OTHER. */
	@Test
	void abandonedChangeKeepsMergeRequest(@TempDir Path workingDirectory) throws Exception {
		// The same 40-hex-digit commit id appears in the server's revision and in the stored merge
		// request's source commit, which ties the two together.
		String hash = "0123456789abcdef0123456789abcdef01234567";
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(
				"GET /a/changes/\\?.*", ")]}'\n[{\"_number\": 1, \"status\": \"ABANDONED\", \"updated\": "
						+ "\"2024-01-02 00:00:00.000000000\", \"revisions\": {\"" + hash + "\": {\"_number\": 1, "
						+ "\"created\": \"2024-01-01 00:00:00.000000000\"}}}]")) {
			MergeRequestIndex index = new MergeRequestIndex(new InMemoryStore());
			MergeRequestIdentifier id = new MergeRequestIdentifier("gerrit", 1);
			// The request is stored as OPEN beforehand, so the test sees its status change instead
			// of a request newly created by the scan.
			index.reassociateMergeRequest(new MergeRequest(id, EMergeRequestStatus.OPEN, "Title",
					new MergeRequestProvider.SourceBranchAndCommit("gerrit/1", hash), "main"));
			try (GerritRepositoryConnection connection = connect(server, workingDirectory, List.of(), index)) {
				connection.getRefSpecs();
			}
			// An empty Optional here would mean the scan dropped the request instead of keeping it
			// with status OTHER.
			assertEquals(Optional.of(EMergeRequestStatus.OTHER), index.getMergeRequest(id).map(request -> request.status));
		}
	}

	/** Opens a connection to project "p" of the server, whose clone exists already (so nothing is cloned). */
	private static GerritRepositoryConnection connect(MergeRequestAnnotationFixture.Server server,
			Path workingDirectory, List<String> cookies, MergeRequestIndex mergeRequestIndex) throws Exception {
		// The bare repository has to sit exactly where the connection computes the clone location
		// for the server URL plus "p". Otherwise the connection would try to clone from the fake
		// server.
		Git.init().setBare(true).setDirectory(GitRepositoryBase.getLocalCloneLocation(workingDirectory,
				new URI(server.getUrl() + "p"), true, null)).call().close();
		return new GerritRepositoryConnection("gerrit", "main", null, null, "", "", true,
				new IncludeExcludeRegexSupport(), new PatternList(), new URI(server.getUrl()), "user", "password",
				workingDirectory.toString(), InternalProjectId.create(), "p", null, null, mergeRequestIndex, false, 10,
				Optional.empty(), ERestClientAuthenticationMode.BASIC, cookies, 10, null, false);
	}

	/** Blacklisting the finding in the patch set uploads a review that comments on the blacklisting. */
	@Test
	void votesAfterBlacklisting() throws Exception {
		try (MergeRequestAnnotationFixture.Server server = new MergeRequestAnnotationFixture.Server(GERRIT_ROUTES)) {
			MergeRequestAnnotationFixture fixture = new MergeRequestAnnotationFixture("Gerrit", server.getUrl(), "",
					"gerrit-change-1/1");
			// The blacklisting commit lives on the change's branch at timestamp 3000, and its
			// parent is the fixture's source commit, so it follows the analysed patch set.
			CommitDescriptor blacklisting = new CommitDescriptor("gerrit-change-1/1", 3000);
			fixture.storageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.insertCommit(new ParentedCommitDescriptor(blacklisting, fixture.sourceCommit));
			// The log entry gives the blacklisting commit an author and a message, as a real
			// upload would have.
			fixture.storageSystem.openProjectIndex(RepositoryLogIndex.class, null).setEntry(new RepositoryLogEntry(
					null, blacklisting, "Blacklisted", "carol", 0, 0, 0, "Finding blacklist uploads"));
			// The node is added to the separate "finding-blacklist-commit-tree" at the same
			// timestamp 3000. Persisting it lets the trigger, which opens the tree itself, see the
			// node.
			CommitTree blacklistTree = fixture.storageSystem.openProjectIndex(CommitTreeIndex.class,
					"finding-blacklist-commit-tree", null).loadTree();
			blacklistTree.addNode(new CommitTreeRevision("b1", blacklisting.getBranchName()), 3000, List.of(),
					message -> {
					}, null);
			blacklistTree.persist();
			// The staging index is written at timestamp 3000 on the change's branch. The
			// added-event for F1 (false positive, rationale "legacy", file src/A.java) is what
			// produces the review text asserted at the end.
			fixture.storageSystem.openProjectIndex(FindingBlacklistStagingIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(blacklisting.getBranchName(), 3000))
					.setCommitInfo(new FindingBlacklistCommit(blacklisting, List.of(FindingBlacklistEvent.createAddedEvent(
							"F1", new FindingBlacklistInfo("F1", 3000, "carol", "legacy",
									EFindingBlacklistType.FALSE_POSITIVE), "carol", "src/A.java"))));

			// Options are looked up by their display names. Voting is enabled, and "**.java" makes
			// src/A.java an included file.
			GerritRepositoryConnectorDescriptor descriptor = new GerritRepositoryConnectorDescriptor();
			descriptor.getOptionByName("Account").setValue("account");
			descriptor.getOptionByName("Repository identifier").setValue(MergeRequestAnnotationFixture.REPOSITORY);
			descriptor.getOptionByName("Enable Voting").setValue("true");
			descriptor.getOptionByName("Included file names").setValue("**.java");
			GlobalStorageSystem global = fixture.start.getIndexLayer().openGlobalStorageSystem();
			descriptor.init(new ConfigurationInitializationContext(fixture.start.getIndexLayer(), global,
					global.openGlobalIndex(ExternalCredentialsIndex.class), fixture.projectId, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.BACKUP));
			// The proxy collects the triggers that the descriptor creates for a Java project.
			ProjectCreationProxy proxy = new ProjectCreationProxy(Set.of(ELanguage.JAVA), null, null);
			descriptor.configureProject(proxy);
			// If the descriptor creates no blacklist trigger, get() throws and the test fails
			// there.
			AnalysisTrigger trigger = proxy.getTriggers().stream()
					.filter(created -> created.getBlockName().equals(GerritFindingBlacklistTrigger.class.getName()))
					.findFirst().get();
			// The lock provider hands out a fresh lock for each name, so no locking is shared. The
			// trigger runs at the blacklisting commit.
			new StepRunner(fixture.start.getIndexLayer(), name -> new ReentrantLock(), new InstanceConfiguration())
					.runTrigger(fixture.projectId, trigger, blacklisting);

			List<String> reviews = server.getRequests("POST /a/changes/1/revisions/r2/review");
			assertEquals(1, reviews.size(), server.requests.toString());
			assertTrue(reviews.get(0).contains("Finding F1 added to False positives: legacy"), reviews.get(0));
		}
	}
}
