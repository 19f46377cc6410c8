// Stand-in for the host engine's scheduler and workers (not part of this program): runs a project's analysis triggers and the requested jobs, one after the other in one thread.
package org.solmerio.engine.index.run;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Runs a project's stored {@link AnalysisTrigger}s as the engine schedules them: each periodic trigger (the change
 * retrievers) until it returns no new commit, and after each commit it returns the other triggers at that commit, again
 * and again while their delta sources have new data. For a trigger it creates the block, fills its annotated fields
 * ({@link StepParameter}, {@link StepParameterObject}, {@link IndexAccess}, {@link GlobalIndexAccess},
 * {@link BranchingLayerAccess}, {@link DeltaSource}), sets the project and the scheduling commit and executes it.
 * Indexes whose {@link Index} is {@link EStorageOption#BRANCHED} are opened at the scheduling commit (a branch's data
 * layered on the commit the branch starts from), all others unversioned. It also runs what
 * {@link SchedulerCommunicator} requests: jobs, and project triggers by name. Plain: one thread, no clustering, no
 * rollback.
 */
public class StepRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The store of a project keeping, per trigger and delta source, the hashes of the values the trigger last saw. */
	private static final String DELTA_STORE_NAME = "step-runner-deltas";

	/** The branch name of the scheduling commit of a project that has no default branch yet. */
	private static final String NO_BRANCH_NAME = "default";

	/** Access to the indexes. */
	private final IndexLayer indexLayer;

	/** Locks for the jobs. */
	private final ILockProvider lockProvider;

	/** The configuration of the instance, for the jobs. */
	private final InstanceConfiguration instanceConfiguration;

	/** The requests of {@link SchedulerCommunicator} not yet run. */
	private final Deque<Request> requests = new ArrayDeque<>();

	/** The directory for the temporary files of the jobs, created on first use. */
	private File tempDirectory;

	/** Whether a run is in progress (requests made meanwhile wait until it ends). */
	private boolean running;

	/** Creates the runner and subscribes it to the scheduler topics of the index layer's message broker. */
	public StepRunner(IndexLayer indexLayer, ILockProvider lockProvider, InstanceConfiguration instanceConfiguration) {
		this.indexLayer = indexLayer;
		this.lockProvider = lockProvider;
		this.instanceConfiguration = instanceConfiguration;
		indexLayer.getMessageBroker().subscribe(SchedulerCommunicator.JOB_TOPIC,
				job -> request(new Request((JobDescriptor) job, null, null)));
		indexLayer.getMessageBroker().subscribe(SchedulerCommunicator.TRIGGER_TOPIC, message -> {
			SchedulerCommunicator.ExternalTrigger trigger = (SchedulerCommunicator.ExternalTrigger) message;
			request(new Request(null, trigger.getProject(), trigger.getTriggerName()));
		});
		// the stand-in keeps no scheduling state, so a reload command has nothing to reload
	}

	/**
	 * Runs the project's analysis: each periodic trigger, in stored order, until it returns no new commit, and after
	 * each commit the other triggers at it (see {@link #runTriggersAtCommit}); then at the head of the default branch
	 * the triggers whose delta sources have new data; then the post-revision triggers of the default branch and of
	 * each branch that got new commits; then the requested jobs and triggers. A trigger that fails is recorded and the
	 * run goes on.
	 */
	public synchronized ProjectRun runProject(InternalProjectId projectId) throws StorageException {
		ProjectRun run = new ProjectRun();
		boolean wasRunning = running;
		running = true;
		try {
			Set<String> branches = new LinkedHashSet<>();
			for (AnalysisTrigger trigger : getTriggers(projectId)) {
				if (isPeriodic(trigger)) {
					branches.addAll(runPeriodicTrigger(projectId, trigger, run));
				}
			}
			runTriggersAtCommit(projectId, getHeadCommit(projectId), false, run);
			runPostRevisionTriggers(projectId, branches, run);
			runRequests(run);
		} finally {
			running = wasRunning;
		}
		return run;
	}

	/**
	 * Runs the periodic trigger (a change retriever) until it returns no new commit. The commit it returns is recorded
	 * with its parents in the commit index (if the trigger did not record it), and the project's other triggers run at
	 * it. Returns the branches of the commits.
	 */
	private Set<String> runPeriodicTrigger(InternalProjectId projectId, AnalysisTrigger trigger, ProjectRun run)
			throws StorageException {
		Set<String> branches = new LinkedHashSet<>();
		Set<CommitDescriptor> commits = new HashSet<>();
		while (true) {
			AnalysisStepBase[] step = new AnalysisStepBase[1];
			run.run(trigger.getName(),
					() -> (step[0] = executeTrigger(projectId, trigger, getHeadCommit(projectId), false)) != null, true);
			CommitDescriptor result = step[0] == null ? null : ((PeriodicAnalysisStepBase) step[0]).getCommitResult();
			if (result == null || !commits.add(new CommitDescriptor(result))) {
				return branches;
			}
			CommitDescriptor commit = recordCommit(projectId, result);
			branches.add(commit.getBranchName());
			runTriggersAtCommit(projectId, commit, true, run);
		}
	}

	/** Returns the commit with its parents as the commit index keeps it; records it there first if it is not yet. */
	private CommitDescriptor recordCommit(InternalProjectId projectId, CommitDescriptor commit) throws StorageException {
		CommitDescriptorIndex commitIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(CommitDescriptorIndex.class, null);
		ParentedCommitDescriptor stored = commitIndex.getCommit(commit);
		if (stored == null) {
			List<CommitDescriptor> parents = new ArrayList<>();
			if (commit instanceof RichCommitDescriptor) {
				parents.addAll(((RichCommitDescriptor) commit).getParentCommits());
			} else if (commit instanceof ParentedCommitDescriptor) {
				parents.addAll(((ParentedCommitDescriptor) commit).getParentCommits());
			}
			stored = new ParentedCommitDescriptor(new CommitDescriptor(commit), parents);
			commitIndex.insertCommit(stored);
		}
		return stored;
	}

	/**
	 * Runs the project's non-periodic triggers at the commit in their stored order (those without delta sources only at
	 * a new commit), then again those whose delta sources have new data, until none has. A trigger that failed at the
	 * commit is not run there again.
	 */
	private void runTriggersAtCommit(InternalProjectId projectId, CommitDescriptor commit, boolean newCommit,
			ProjectRun run) throws StorageException {
		List<AnalysisTrigger> triggers = new ArrayList<>(getTriggers(projectId));
		triggers.removeIf(StepRunner::isPeriodic);
		Set<String> failed = new HashSet<>();
		boolean firstPass = true;
		boolean ranAny;
		do {
			ranAny = false;
			boolean onlyWithNewData = !firstPass || !newCommit;
			for (AnalysisTrigger trigger : triggers) {
				if (!failed.contains(trigger.getName())) {
					Boolean ran = run.run(trigger.getName(),
							() -> executeTrigger(projectId, trigger, commit, onlyWithNewData) != null, firstPass);
					if (ran == null) {
						failed.add(trigger.getName());
					}
					ranAny |= Boolean.TRUE.equals(ran);
				}
			}
			firstPass = false;
		} while (ranAny);
	}

	/** Returns whether the trigger's block is a periodic step (a change retriever). */
	private static boolean isPeriodic(AnalysisTrigger trigger) {
		try {
			return PeriodicAnalysisStepBase.class.isAssignableFrom(Class.forName(trigger.getBlockName()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Runs the project's post-revision triggers as jobs at the head of the default branch and at the head of each of
	 * the branches, each for the analysis state of its branch. A branch without a state gets live analysis: the
	 * stand-in analyses the head as it is.
	 */
	private void runPostRevisionTriggers(InternalProjectId projectId, Set<String> branches, ProjectRun run)
			throws StorageException {
		ProjectCreator.ProjectTriggers triggers = openMetaIndex(projectId).getValue(ProjectCreator.ProjectTriggers.class);
		if (triggers == null) {
			return;
		}
		CommitDescriptorIndex commitIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(CommitDescriptorIndex.class, null);
		List<CommitDescriptor> heads = new ArrayList<>(List.of(getHeadCommit(projectId)));
		for (String branch : branches) {
			commitIndex.getLatestCommitForBranch(branch).filter(head -> !head.getBranchName()
					.equals(heads.get(0).getBranchName())).ifPresent(heads::add);
		}
		BranchAnalysisStateIndex stateIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(BranchAnalysisStateIndex.class, null);
		PublicProjectId publicId = indexLayer.openProjectIndex().getProjectWithoutPublicIdResolution(projectId)
				.map(ProjectInfo::getPrimaryPublicId).orElse(null);
		for (CommitDescriptor head : heads) {
			AnalysisState state = stateIndex.getAnalysisState(head.getBranchName());
			if (state == null) {
				state = new AnalysisState(EAnalysisState.LIVE_ANALYSIS, head.getTimestamp());
				stateIndex.setAnalysisState(head.getBranchName(), state);
			}
			for (Class<? extends PostRevisionAnalysisTriggerBase> triggerClass : triggers
					.getPostRevisionTriggers(state.getState())) {
				run.run(triggerClass.getSimpleName(), () -> executeJob(new JobDescriptor(projectId, publicId,
						triggerClass, head, "post-revision analysis")), true);
			}
		}
	}

	/** Returns the stored triggers of the project, in their stored order. */
	public List<AnalysisTrigger> getTriggers(InternalProjectId projectId) throws StorageException {
		ProjectCreator.ProjectTriggers triggers = openMetaIndex(projectId).getValue(ProjectCreator.ProjectTriggers.class);
		if (triggers == null) {
			return new ArrayList<>();
		}
		return triggers.getTriggers();
	}

	/** Runs the requests made so far and those they make. */
	private void runRequests(ProjectRun run) {
		while (!requests.isEmpty()) {
			Request request = requests.poll();
			run.run(request.toString(), request::run, true);
		}
	}

	/** Keeps the request; runs it at once unless a run is in progress. */
	private synchronized void request(Request request) {
		requests.add(request);
		if (!running) {
			try {
				runThenRequests(() -> true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Runs the action and then the requests it made (inside a run in progress, which runs them, only the action);
	 * returns what the action returns.
	 */
	private synchronized boolean runThenRequests(IAction action) throws Exception {
		if (running) {
			return action.run();
		}
		running = true;
		try {
			return action.run();
		} finally {
			ProjectRun run = new ProjectRun();
			runRequests(run);
			running = false;
			run.getFailures().forEach((name, error) -> LOGGER.error("Requested run of " + name + " failed", error));
		}
	}

	/** Runs the project's stored trigger of the name; returns whether it ran. */
	public boolean runTrigger(InternalProjectId projectId, String triggerName) throws Exception {
		for (AnalysisTrigger trigger : getTriggers(projectId)) {
			if (trigger.getName().equals(triggerName)) {
				return runTrigger(projectId, trigger);
			}
		}
		throw new StorageException("No trigger " + triggerName + " in project " + projectId);
	}

	/**
	 * Creates the trigger's block, fills its fields, sets project and scheduling commit and executes it, then runs the
	 * requests it made; returns whether it ran (a step whose delta sources are all empty does not). A periodic trigger
	 * runs as in {@link #runProject}: until it returns no new commit, the other triggers after each, then the
	 * post-revision triggers of the branches it brought commits to.
	 */
	public boolean runTrigger(InternalProjectId projectId, AnalysisTrigger trigger) throws Exception {
		return runTrigger(projectId, trigger, getHeadCommit(projectId));
	}

	/** Runs the trigger as above at the given scheduling commit (e.g. of another branch than the default one). */
	public boolean runTrigger(InternalProjectId projectId, AnalysisTrigger trigger, CommitDescriptor schedulingCommit)
			throws Exception {
		if (!isPeriodic(trigger)) {
			return runThenRequests(() -> executeTrigger(projectId, trigger, schedulingCommit, false) != null);
		}
		return runThenRequests(() -> {
			ProjectRun run = new ProjectRun();
			runPostRevisionTriggers(projectId, runPeriodicTrigger(projectId, trigger, run), run);
			if (!run.getFailures().isEmpty()) {
				throw new IllegalStateException(run.getFailures().keySet() + " failed",
						run.getFailures().values().iterator().next());
			}
			return true;
		});
	}

	/**
	 * Creates the trigger's block, fills its fields, sets project and scheduling commit and executes it; returns the
	 * executed step, or {@code null} if it did not run: a step whose delta sources are all empty does not, nor does one
	 * without delta sources if it is to run only with new data.
	 */
	private AnalysisStepBase executeTrigger(InternalProjectId projectId, AnalysisTrigger trigger,
			CommitDescriptor schedulingCommit, boolean onlyWithNewData) throws Exception {
		Object block = instantiate(Class.forName(trigger.getBlockName()));
		if (!(block instanceof AnalysisStepBase)) {
			throw new IllegalStateException("Block " + trigger.getBlockName() + " is not an analysis step");
		}
		AnalysisStepBase step = (AnalysisStepBase) block;
		StepContext context = new StepContext(projectId, trigger, schedulingCommit);
		context.fill(step);
		if (context.deltas.isEmpty() ? onlyWithNewData : context.deltas.stream().allMatch(KeyDelta::isEmpty)) {
			// the engine schedules a step with delta sources only for new data
			return null;
		}
		step.setProjectId(projectId);
		step.setSchedulingCommit(context.schedulingCommit);
		step.execute();
		context.storeDeltaStates();
		return step;
	}

	/** Creates the job's trigger, hands it its environment and executes it; then runs the requests it made. */
	public void runJob(JobDescriptor job) throws Exception {
		runThenRequests(() -> executeJob(job));
	}

	/** Creates the job's trigger, hands it its environment and executes it. */
	private boolean executeJob(JobDescriptor job) throws Exception {
		PrivilegedTriggerBase trigger = instantiate(job.getTriggerClass());
		if (tempDirectory == null) {
			tempDirectory = Files.createTempDirectory("jobs").toFile();
		}
		trigger.init(job, indexLayer, IProfilingMonitor.EMPTY, lockProvider, tempDirectory, instanceConfiguration,
				LOGGER::info);
		trigger.execute();
		return true;
	}

	/** Returns the head of the project's default branch, or a commit at the current time if it has none. */
	public CommitDescriptor getHeadCommit(InternalProjectId projectId) throws StorageException {
		CommitDescriptorIndex commitIndex = indexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(CommitDescriptorIndex.class, null);
		String branchName = commitIndex.getDefaultBranchName();
		if (branchName == null) {
			return new CommitDescriptor(NO_BRANCH_NAME, System.currentTimeMillis());
		}
		Optional<ParentedCommitDescriptor> head = commitIndex.getLatestCommitForBranch(branchName);
		if (head.isPresent()) {
			return head.get();
		}
		return new CommitDescriptor(branchName, System.currentTimeMillis());
	}

	private MetaIndex openMetaIndex(InternalProjectId projectId) throws StorageException {
		return indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null);
	}

	/** Creates an object of the class by its no-argument constructor. */
	private static <T> T instantiate(Class<T> type) throws ReflectiveOperationException {
		java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** Returns whether the index class keeps a version per commit. */
	private static boolean isBranched(Class<?> indexClass) {
		Index index = indexClass.getAnnotation(Index.class);
		return index != null && List.of(index.options()).contains(EStorageOption.BRANCHED);
	}

	/** Returns the store name the annotation or the index class gives. */
	private static String getIndexName(String annotatedName, Class<?> indexClass) {
		if (!annotatedName.isEmpty()) {
			return annotatedName;
		}
		Index index = indexClass.getAnnotation(Index.class);
		if (index == null) {
			throw new IllegalStateException("No index name for " + indexClass.getName());
		}
		return index.name();
	}

	/** Returns the type argument at the index of a generic field type (e.g. of a list), or String if it has none. */
	private static Type getTypeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			return ((ParameterizedType) type).getActualTypeArguments()[index];
		}
		return String.class;
	}

	/** Returns the raw class of a type. */
	private static Class<?> getRawClass(Type type) {
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		return (Class<?>) type;
	}

	/** Converts a parameter value to the type: String, boolean, numbers, enums, File. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(String value, Type type) {
		Class<?> raw = getRawClass(type);
		String trimmed = value.trim();
		if (raw == String.class || raw == Object.class) {
			return value;
		} else if (raw == boolean.class || raw == Boolean.class) {
			return Boolean.parseBoolean(trimmed);
		} else if (raw == int.class || raw == Integer.class) {
			return Integer.parseInt(trimmed);
		} else if (raw == long.class || raw == Long.class) {
			return Long.parseLong(trimmed);
		} else if (raw == double.class || raw == Double.class) {
			return Double.parseDouble(trimmed);
		} else if (raw.isEnum()) {
			return Enum.valueOf((Class<Enum>) raw, trimmed);
		} else if (raw == File.class) {
			return new File(trimmed);
		}
		throw new IllegalArgumentException("Cannot convert step parameter value to " + type);
	}

	/** The state of a project run: how many triggers and requests ran, how many had no new data, which failed. */
	public static class ProjectRun {

		/** The number of triggers and requests run. */
		private int runCount;

		/** The number of triggers not run for lack of new data. */
		private int skippedCount;

		/** The errors of the failed triggers and requests, by name. */
		private final Map<String, Throwable> failures = new LinkedHashMap<>();

		/**
		 * Runs the action; a failure is recorded under the name. Returns whether it ran, {@code null} if it failed;
		 * counts it as not run for lack of new data only if asked to.
		 */
		private Boolean run(String name, IAction action, boolean countSkip) {
			try {
				if (action.run()) {
					runCount++;
					return true;
				}
				if (countSkip) {
					skippedCount++;
				}
				return false;
			} catch (Exception | AssertionError | LinkageError e) {
				LOGGER.error(name + " failed", e);
				runCount++;
				failures.put(name, e);
				return null;
			}
		}

		/** Returns the number of triggers and requests run. */
		public int getRunCount() {
			return runCount;
		}

		/** Returns the number of triggers not run for lack of new data. */
		public int getSkippedCount() {
			return skippedCount;
		}

		/** Returns the errors of the failed triggers and requests, by name. */
		public Map<String, Throwable> getFailures() {
			return failures;
		}
	}

	/** An action of a run that may fail. */
	@FunctionalInterface
	private interface IAction {

		/** Runs the action; returns whether it ran. */
		boolean run() throws Exception;
	}

	/** A request of {@link SchedulerCommunicator}: a job, or a project's trigger by name. */
	private class Request {

		/** The job, or {@code null}. */
		private final JobDescriptor job;

		/** The project (an id as text) of the trigger, or {@code null}. */
		private final String project;

		/** The name of the trigger, or {@code null}. */
		private final String triggerName;

		private Request(JobDescriptor job, String project, String triggerName) {
			this.job = job;
			this.project = project;
			this.triggerName = triggerName;
		}

		/** Runs the job or the trigger; returns whether it ran. */
		private boolean run() throws Exception {
			if (job != null) {
				return executeJob(job);
			} else {
				ProjectIndex projectIndex = indexLayer.openProjectIndex();
				ProjectInfo projectInfo = projectIndex
						.getProjectWithoutPublicIdResolution(new InternalProjectId(project))
						.or(() -> tryResolve(projectIndex, new PublicProjectId(project)))
						.orElseThrow(() -> new StorageException("No project " + project));
				return runTrigger(projectInfo.getInternalId(), triggerName);
			}
		}

		private Optional<ProjectInfo> tryResolve(ProjectIndex projectIndex, PublicProjectId publicId) {
			try {
				return projectIndex.tryResolveProject(publicId);
			} catch (StorageException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String toString() {
			if (job != null) {
				return job.toString();
			}
			return triggerName + " (requested for " + project + ")";
		}
	}

	/** Fills the fields of one trigger's block and keeps what its delta sources saw. */
	private class StepContext {

		/** The project. */
		private final InternalProjectId projectId;

		/** The trigger. */
		private final AnalysisTrigger trigger;

		/** The storage system of the project. */
		private final CommitResolvingStorageSystem storageSystem;

		/** The scheduling commit. */
		private final CommitDescriptor schedulingCommit;

		/** The deltas handed to the block. */
		private final List<KeyDelta> deltas = new ArrayList<>();

		/** The hashes of the values of each delta source, by store name, to keep after a successful run. */
		private final Map<String, HashMap<String, String>> deltaStates = new HashMap<>();

		private StepContext(InternalProjectId projectId, AnalysisTrigger trigger, CommitDescriptor schedulingCommit)
				throws StorageException {
			this.projectId = projectId;
			this.trigger = trigger;
			this.storageSystem = indexLayer.openProjectStorageSystem(projectId);
			this.schedulingCommit = schedulingCommit;
		}

		/** Fills the annotated fields of the object, those of its superclasses included. */
		private void fill(Object target) throws Exception {
			for (Field field : ReflectionUtils.getAllFields(target.getClass())) {
				if (!Modifier.isStatic(field.getModifiers())) {
					fillField(target, field);
				}
			}
		}

		private void fillField(Object target, Field field) throws Exception {
			field.setAccessible(true);
			if (field.isAnnotationPresent(StepParameter.class)) {
				fillParameter(target, field, field.getAnnotation(StepParameter.class));
			} else if (field.isAnnotationPresent(StepParameterObject.class)) {
				Object value = field.get(target);
				if (value == null) {
					value = instantiate(field.getType());
					field.set(target, value);
				}
				fill(value);
			} else if (field.isAnnotationPresent(IndexAccess.class)) {
				IndexAccess access = field.getAnnotation(IndexAccess.class);
				field.set(target, openIndexes(field, access.indexName(), access.value()[0]));
			} else if (field.isAnnotationPresent(GlobalIndexAccess.class)) {
				field.set(target, indexLayer.openGlobalIndex(field.getType()));
			} else if (field.isAnnotationPresent(BranchingLayerAccess.class)) {
				Class<?> indexClass = field.getAnnotation(BranchingLayerAccess.class).value();
				String storeName = rename(getIndexName("", indexClass));
				field.set(target, new CommitLayeringBranchingLayer(
						storageSystem.openStoreChecked(storeName, indexClass, storageSystem, true, null)));
			} else if (field.isAnnotationPresent(DeltaSource.class)) {
				DeltaSource source = field.getAnnotation(DeltaSource.class);
				KeyDelta delta = computeDelta(rename(getIndexName(source.indexName(), source.value())), source.value());
				deltas.add(delta);
				field.set(target, delta);
			}
		}

		/** Fills the field from the trigger's parameter of the annotation's name. */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void fillParameter(Object target, Field field, StepParameter parameter) throws Exception {
			Map<String, List<String>> parameters = trigger.getParameters();
			Class<?> type = field.getType();
			Type genericType = field.getGenericType();
			if (Map.class.isAssignableFrom(type)) {
				Map<String, Object> values = new LinkedHashMap<>();
				parameters.forEach((name, list) -> {
					if (name.startsWith(parameter.value()) && !list.isEmpty() && list.get(0) != null) {
						values.put(name, convert(list.get(0), getTypeArgument(genericType, 1)));
					}
				});
				setOrFillCollection(target, field, values);
				return;
			}
			List<String> values = parameters.get(parameter.value());
			if (values != null) {
				// a null value (an unset option) reaches a required text field as empty text and leaves others as
				// they are
				boolean emptyText = !parameter.optional() && type == String.class;
				values = values.stream().map(value -> value == null && emptyText ? "" : value)
						.filter(value -> value != null).toList();
			}
			if (values == null || values.isEmpty()) {
				if (!parameter.optional()) {
					throw new IllegalArgumentException("Missing step parameter '" + parameter.value() + "' of "
							+ trigger.getName());
				}
				return;
			}
			if (Collection.class.isAssignableFrom(type)) {
				Collection<Object> converted = List.class.isAssignableFrom(type) ? new ArrayList<>()
						: new LinkedHashSet<>();
				for (String value : values) {
					converted.add(convert(value, getTypeArgument(genericType, 0)));
				}
				setOrFillCollection(target, field, converted);
			} else if (PairList.class.isAssignableFrom(type)) {
				PairList<Object, Object> pairs = new PairList<>();
				for (String value : values) {
					int separator = value.indexOf(TriggerBuilder.PAIR_SEPARATOR);
					if (separator < 0) {
						throw new IllegalArgumentException("No pair in step parameter '" + parameter.value() + "': "
								+ value);
					}
					pairs.add(convert(value.substring(0, separator), getTypeArgument(genericType, 0)),
							convert(value.substring(separator + TriggerBuilder.PAIR_SEPARATOR.length()),
									getTypeArgument(genericType, 1)));
				}
				PairList current = (PairList) field.get(target);
				if (current == null) {
					field.set(target, pairs);
				} else {
					current.clear();
					current.addAll(pairs);
				}
			} else {
				field.set(target, convert(values.get(0), genericType));
			}
		}

		/** Puts the values into the field's collection or map, or sets them if the field holds none. */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void setOrFillCollection(Object target, Field field, Object values) throws IllegalAccessException {
			Object current = field.get(target);
			if (current instanceof Collection) {
				((Collection) current).clear();
				((Collection) current).addAll((Collection) values);
			} else if (current instanceof Map) {
				((Map) current).clear();
				((Map) current).putAll((Map) values);
			} else {
				field.set(target, values);
			}
		}

		/** Returns the store name of the index name after the trigger's renames. */
		private String rename(String indexName) {
			return trigger.getIndexRenames().getOrDefault(indexName, indexName);
		}

		/**
		 * Opens the index (or, for a list field, the indexes of each parent revision) of the field in the access
		 * mode.
		 */
		private Object openIndexes(Field field, String annotatedName, EIndexAccessMode mode) throws StorageException {
			if (!List.class.isAssignableFrom(field.getType())) {
				return openIndex(field.getType(), annotatedName, mode, schedulingCommit);
			}
			Class<?> indexClass = getRawClass(getTypeArgument(field.getGenericType(), 0));
			List<Object> indexes = new ArrayList<>();
			if (schedulingCommit instanceof ParentedCommitDescriptor) {
				for (CommitDescriptor parent : ((ParentedCommitDescriptor) schedulingCommit).getParentCommits()) {
					indexes.add(openIndex(indexClass, annotatedName, EIndexAccessMode.READ_ONLY, parent));
				}
			}
			return indexes;
		}

		/** Opens the index in the mode: a branched one at the commit (or its previous revision), others unversioned. */
		private Object openIndex(Class<?> indexClass, String annotatedName, EIndexAccessMode mode,
				CommitDescriptor commit) throws StorageException {
			String storeName = rename(getIndexName(annotatedName, indexClass));
			Object index = storageSystem.openProjectIndex(indexClass, storeName,
					getHistoryAccessOption(indexClass, storeName, mode, commit));
			if (index instanceof IProjectIndexWithDynamicName) {
				((IProjectIndexWithDynamicName) index).setName(storeName);
			}
			return index;
		}

		/**
		 * Returns how the store of the index class is accessed in the mode at the commit ({@code null}: unversioned).
		 * The previous revision is the commit's first parent. Where the store has no data of the commit's branch yet, it
		 * is read as at the commit the branch starts from, and the branch's first commit in it is layered on that.
		 */
		private HistoryAccessOption getHistoryAccessOption(Class<?> indexClass, String storeName, EIndexAccessMode mode,
				CommitDescriptor commit) throws StorageException {
			if (!isBranched(indexClass)) {
				return null;
			}
			CommitLayeringBranchingLayer layer = new CommitLayeringBranchingLayer(
					storageSystem.openStoreChecked(storeName, indexClass, storageSystem, true, null));
			switch (mode) {
			case READ_WRITE:
				HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
						commit.getTimestamp());
				CommitDescriptor parent = resolve(layer, commit);
				if (parent != null && !parent.getBranchName().equals(commit.getBranchName())) {
					option.setExplicitParentCommit(parent.getBranchName(), parent.getTimestamp());
				}
				return option;
			case PREVIOUS_REVISION_READ_ONLY:
				CommitDescriptor previous = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() - 1);
				if (commit instanceof ParentedCommitDescriptor
						&& ((ParentedCommitDescriptor) commit).getFirstParentCommit() != null) {
					previous = ((ParentedCommitDescriptor) commit).getFirstParentCommit();
				}
				return readTimestamp(layer, previous);
			default:
				return readTimestamp(layer, commit);
			}
		}

		/** Returns the access that reads the store as at the commit. */
		private HistoryAccessOption readTimestamp(CommitLayeringBranchingLayer layer, CommitDescriptor commit)
				throws StorageException {
			CommitDescriptor resolved = resolve(layer, commit);
			if (resolved == null) {
				resolved = commit;
			}
			return HistoryAccessOption.readTimestamp(resolved.getBranchName(), resolved.getTimestamp());
		}

		/**
		 * Returns the commit whose branch holds the store's data of the commit: the commit itself if the store has data
		 * of its branch at or before it, else the same for the commit its branch starts from; {@code null} if none has.
		 */
		private CommitDescriptor resolve(CommitLayeringBranchingLayer layer, CommitDescriptor commit)
				throws StorageException {
			CommitDescriptor current = commit;
			while (current != null
					&& layer.getNewestCommitBeforeOrAt(current.getBranchName(), current.getTimestamp()) == null) {
				current = getBranchPoint(current);
			}
			return current;
		}

		/**
		 * Returns the commit the commit's branch starts from (the first commit of another branch on its first-parent
		 * chain), or {@code null}.
		 */
		private CommitDescriptor getBranchPoint(CommitDescriptor commit) throws StorageException {
			for (CommitDescriptor ancestor : storageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.getCommitHistoryWithFirstParentCommits(commit, 0)) {
				if (!ancestor.getBranchName().equals(commit.getBranchName())) {
					return ancestor;
				}
			}
			return null;
		}

		/**
		 * Returns the keys of the store written since the trigger last ran (on the scheduling commit's branch, for a
		 * branched store): those whose values differ from what the trigger saw then, and those gone since. On its first
		 * run (on the branch) that is all keys (those that differ from the commit the branch starts from).
		 */
		private KeyDelta computeDelta(String storeName, Class<?> indexClass) throws StorageException {
			HistoryAccessOption access = getHistoryAccessOption(indexClass, storeName, EIndexAccessMode.READ_ONLY,
					schedulingCommit);
			HashMap<String, String> current = hashValues(storeName, indexClass, access);
			String stateKey = access == null ? storeName : storeName + "\n" + schedulingCommit.getBranchName();
			deltaStates.put(stateKey, current);
			HashMap<String, String> seen = readDeltaState(stateKey);
			if (seen == null) {
				CommitDescriptor branchPoint = access == null ? null : getBranchPoint(schedulingCommit);
				seen = branchPoint == null ? new HashMap<>()
						: hashValues(storeName, indexClass, getHistoryAccessOption(indexClass, storeName,
								EIndexAccessMode.READ_ONLY, branchPoint));
			}
			HashMap<String, String> previous = seen;
			List<StorageKey> addedOrChanged = new ArrayList<>();
			current.forEach((key, hash) -> {
				if (!hash.equals(previous.get(key))) {
					addedOrChanged.add(toStorageKey(key));
				}
			});
			List<StorageKey> deleted = new ArrayList<>();
			previous.keySet().stream().filter(key -> !current.containsKey(key))
					.forEach(key -> deleted.add(toStorageKey(key)));
			return new KeyDelta(addedOrChanged, deleted);
		}

		/** Returns the hashes of the values of the store in the access, by key. */
		private HashMap<String, String> hashValues(String storeName, Class<?> indexClass, HistoryAccessOption access)
				throws StorageException {
			IStore store = storageSystem.openStoreChecked(storeName, indexClass, storageSystem, true, access);
			HashMap<String, String> hashes = new HashMap<>();
			store.scan(null, null, (key, value) -> hashes.put(new String(key, StandardCharsets.ISO_8859_1),
					DigestUtils.md5Hex(value)), true);
			return hashes;
		}

		private StorageKey toStorageKey(String key) {
			return new StorageKey(key.getBytes(StandardCharsets.ISO_8859_1));
		}

		/** Returns the hashes the trigger saw of the store (on the branch) when it last ran, or {@code null}. */
		private HashMap<String, String> readDeltaState(String stateKey) throws StorageException {
			return StorageUtils
					.deserialize(storageSystem.openStore(DELTA_STORE_NAME).getWithString(deltaStateKey(stateKey)));
		}

		/** Keeps what the delta sources saw, for the next run of the trigger. */
		private void storeDeltaStates() throws StorageException {
			for (Map.Entry<String, HashMap<String, String>> entry : deltaStates.entrySet()) {
				storageSystem.openStore(DELTA_STORE_NAME).putWithString(deltaStateKey(entry.getKey()),
						StorageUtils.serialize(entry.getValue()));
			}
		}

		private String deltaStateKey(String stateKey) {
			return trigger.getName() + "\n" + stateKey;
		}
	}
}
