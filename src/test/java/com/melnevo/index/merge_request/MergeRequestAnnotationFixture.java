package com.melnevo.index.merge_request;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.IndexServerStart;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.StepRunner;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A project whose connector of the given type has an open merge request of a source branch (revision "r2") into
 * "main" (revision "r1"), as the repository and findings steps leave it: the one commit of the source branch adds
 * src/A.java with a red finding on its line 3. The merge request annotation triggers run on it as the engine runs
 * them.
 */
public class MergeRequestAnnotationFixture {

	/** The identifier of the repository (the connector). */
	public static final String REPOSITORY = "repo";

	/** The head of the merge request's source branch. */
	public final CommitDescriptor sourceCommit;

	/** The finding the source branch adds. */
	public final TrackedFinding finding;

	/** The start holding the project. */
	public final IndexServerStart start = new IndexServerStart();

	/** The project. */
	public final InternalProjectId projectId;

	/** The project's storage. */
	public final SchemaAwareStorageSystem storageSystem;

	/**
	 * Creates the project with a connector of the type and further options (JSON members, each after a comma), whose
	 * account points to the server, and a merge request of branch "feature".
	 */
	public MergeRequestAnnotationFixture(String connectorType, String serverUrl, String connectorOptions)
			throws Exception {
		this(connectorType, serverUrl, connectorOptions, "feature");
	}

	/** Creates the project as above with a merge request of the source branch. */
	public MergeRequestAnnotationFixture(String connectorType, String serverUrl, String connectorOptions,
			String sourceBranch) throws Exception {
		sourceCommit = new CommitDescriptor(sourceBranch, 2000);
		start.load(new File("examples/example.tsanalysisprofile"));
		start.getIndexLayer().openGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class)
				.setValue("account", new ExternalCredentials("account", serverUrl, "user", "secret"));
		BaseUrlOption baseUrl = new BaseUrlOption();
		baseUrl.baseUrl = "http://melnevo.example/";
		ServerOptionRegistry.getInstance().putOption("server", BaseUrlOption.OPTION_NAME, null, baseUrl,
				start.getIndexLayer().openGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
		ProjectConfiguration configuration = readProject("{\"type\": \"" + connectorType + "\", \"options\": {"
				+ "\"Account\": \"account\", \"Repository identifier\": \"" + REPOSITORY + "\", \"Enable Voting\": "
				+ "\"true\", \"Enable Detailed Line Comments\": \"true\"" + connectorOptions + "}}");
		// the connectors of the platforms are licensed, so the project is created without and then given it
		ProjectConfiguration unconnected = readProject("");
		new ProjectCreator(start.getIndexLayer(), Optional.empty(),
				ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(unconnected, false,
						false);
		projectId = unconnected.getInternalId();
		configuration.setInternalId(projectId);
		start.getIndexLayer().openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null)
				.setValue(configuration, ProjectConfiguration.class);
		storageSystem = start.getIndexLayer().openProjectStorageSystem(projectId);
		storeCommits();
		finding = new TrackedFinding(new IndexFinding("Bad Names", "Naming", "Name `a` is too short",
				new TextRegionLocation("src/A.java", 20, 30, 3, 3)), "F1", sourceCommit, "", null);
		finding.setAssessment(ETrafficLightColor.RED);
		HistoryAccessOption atSource = HistoryAccessOption.readHeadWriteTimestamp(sourceBranch, 2000);
		storageSystem.openProjectIndex(TrackedFindingsIndex.class, atSource)
				.setValues(PairList.from("src/A.java", new ArrayList<>(List.of(finding))));
		storageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, atSource).setValues(PairList.from("F1", finding));
		storageSystem.openProjectIndex(RepositoryOriginalPathIndex.class, atSource)
				.setValue(REPOSITORY + "\u0000src/A.java", "src/A.java");
		storageSystem.openProjectIndex(ElementHistoryIndex.class, atSource).setValue("src/A.java",
				new ElementHistoryEntry(ERepositoryChangeType.ADD, sourceCommit));
		FindingChurnList churn = new FindingChurnList(sourceCommit);
		churn.addAddedFindings(List.of(finding));
		storageSystem.openProjectIndex(FindingChurnListIndex.class, null).setEntry(churn);
	}

	private static ProjectConfiguration readProject(String connectors) throws Exception {
		return MelnevoVersionContainer.fromJson("{\"version\": \"PROJECT_CONFIGURATION_VERSION_27\", \"content\": {"
				+ "\"name\": \"Review\", \"publicIds\": [\"review\"], \"profile\": \"Example Java\", \"connectors\": ["
				+ connectors + "]}}", ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project");
	}

	/** Stores the commits of both branches, their log entries, their commit tree and the merge request. */
	private void storeCommits() throws Exception {
		CommitDescriptor target = new CommitDescriptor("main", 1000);
		CommitDescriptorIndex commits = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		commits.setDefaultBranchName("main");
		commits.insertCommit(new ParentedCommitDescriptor(target, List.of()));
		commits.insertCommit(new ParentedCommitDescriptor(sourceCommit, target));
		RepositoryLogIndex log = storageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		log.setEntry(new RepositoryLogEntry("r1", target, "Start", "alice", 1, 0, 0, REPOSITORY,
				ECommitType.CODE_COMMIT));
		log.setEntry(new RepositoryLogEntry("r2", sourceCommit, "Add A", "bob", 1, 0, 0, REPOSITORY,
				ECommitType.CODE_COMMIT));
		CommitTreeIndex treeIndex = storageSystem.openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(REPOSITORY), null);
		CommitTree tree = treeIndex.loadTree();
		tree.addNode(new CommitTreeRevision("r1", "main"), 1000, List.of(), message -> {
		}, null);
		tree.addNode(new CommitTreeRevision("r2", sourceCommit.getBranchName()), 2000,
				List.of(new CommitTreeRevision("r1", "main")),
				message -> {
				}, null);
		tree.getAllNodes().forEach(node -> node.setAdjustedTimestamp(node.getOriginalTimestamp()));
		tree.persist();
		storageSystem.openProjectIndex(RepositoryLogFileIndex.class, null)
				.insertEntries(List.of(new RepositoryLogFileEntry(sourceCommit, "src/A.java", false)));
		storageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null)
				.setAnalysisState(sourceCommit.getBranchName(), new AnalysisState(EAnalysisState.LIVE_ANALYSIS, 2000));
		storageSystem.openProjectIndex(MergeRequestIndex.class, null).reassociateMergeRequest(new MergeRequest(
				new MergeRequestIdentifier(REPOSITORY, 1), EMergeRequestStatus.OPEN, "Add A",
				new MergeRequestProvider.SourceBranchAndCommit(sourceCommit.getBranchName(), "r2"), "main"));
	}

	/** Runs the trigger as the engine runs a post-revision trigger at the head of the merge request's source. */
	public void runAtSource(Class<? extends PostRevisionAnalysisTriggerBase> triggerClass) throws Exception {
		new StepRunner(start.getIndexLayer(), name -> new ReentrantLock(), new InstanceConfiguration())
				.runJob(new JobDescriptor(projectId, new PublicProjectId("review"), triggerClass, sourceCommit,
						"post-revision analysis"));
	}

	/**
	 * A local HTTP server standing in for the platform: answers each request with the body of the first route
	 * ({@code "METHOD path-regex"}, matched against the path and query) that matches, else 404, and keeps the requests
	 * ({@code "METHOD path body"}).
	 */
	public static class Server implements AutoCloseable {

		/** The requests received. */
		public final List<String> requests = new CopyOnWriteArrayList<>();

		/** The cookie headers of the requests that sent one. */
		public final List<String> cookies = new CopyOnWriteArrayList<>();

		private final HttpServer httpServer;

		/** Starts the server with the routes (route, answer, route, answer, ...). */
		public Server(String... routesAndAnswers) throws Exception {
			httpServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			httpServer.createContext("/", exchange -> {
				String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
				requests.add(request + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (exchange.getRequestHeaders().containsKey("Cookie")) {
					cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
				}
				byte[] answer = null;
				for (int i = 0; i < routesAndAnswers.length && answer == null; i += 2) {
					if (request.matches(routesAndAnswers[i])) {
						answer = routesAndAnswers[i + 1].getBytes(StandardCharsets.UTF_8);
					}
				}
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
				if (answer != null) {
					exchange.getResponseBody().write(answer);
				}
				exchange.close();
			});
			httpServer.start();
		}

		/** Returns the server's URL (with a trailing slash). */
		public String getUrl() {
			return "http://localhost:" + httpServer.getAddress().getPort() + "/";
		}

		/** Returns the requests whose method and path match the regex. */
		public List<String> getRequests(String regex) {
			return requests.stream().filter(request -> request.matches("(?s)" + regex + " .*")).collect(Collectors.toList());
		}

		@Override
		public void close() {
			httpServer.stop(0);
		}
	}
}
