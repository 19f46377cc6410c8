// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class of the triggers the scheduler runs as jobs. The scheduler creates the trigger (public no-argument
 * constructor), hands it its environment by {@link #init} and calls {@link #execute()}.
 */
public abstract class PrivilegedTriggerBase {

	/** The job this trigger runs for. */
	protected JobDescriptor jobDescriptor;

	/** Access to all indexes. */
	protected IndexLayer indexLayer;

	/** Records where the time goes. */
	protected IProfilingMonitor profilingMonitor;

	/** Provides locks shared by all jobs. */
	protected ILockProvider lockProvider;

	/** A directory for temporary files of the job. */
	protected File tempDirectory;

	/** The configuration of the instance. */
	protected InstanceConfiguration instanceConfiguration;

	/** Receives status messages of the job. */
	protected Consumer<String> statusConsumer;

	/** Returns the delay in seconds before the scheduler runs the job again if it is rescheduled. */
	public int getRescheduleDelaySeconds() {
		return 60;
	}

	/** Hands the trigger its environment. */
	public void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, IProfilingMonitor profilingMonitor,
			ILockProvider lockProvider, File tempDirectory, InstanceConfiguration instanceConfiguration,
			Consumer<String> statusConsumer) {
		this.jobDescriptor = jobDescriptor;
		this.indexLayer = indexLayer;
		this.profilingMonitor = profilingMonitor;
		this.lockProvider = lockProvider;
		this.tempDirectory = tempDirectory;
		this.instanceConfiguration = instanceConfiguration;
		this.statusConsumer = statusConsumer;
	}

	/** Runs the trigger. */
	public abstract void execute() throws Exception;

	/** Returns how the trigger may run beside other jobs. */
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	/** Returns the expected cost, by which the scheduler orders jobs. */
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.CHEAP;
	}

	/** Returns the stores the trigger writes. */
	public Set<String> getWriteStores() {
		return Collections.emptySet();
	}

	/** Returns the stores of which the trigger reads the state before its commit. */
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/** Returns the written stores that block jobs of other commits. */
	public Set<String> getCrossCommitBlockingWriteStores() {
		return Collections.emptySet();
	}

	/** Returns whether running the trigger may conflict with other scheduled jobs. */
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the project of the job. */
	protected InternalProjectId getProjectId() {
		return jobDescriptor.getInternalProjectId();
	}

	/** Returns the primary public id of the project of the job. */
	protected PublicProjectId getPrimaryPublicId() throws StorageException {
		return indexLayer.resolveToPrimaryPublicProjectId(getProjectId());
	}

	/** Returns the commit at which the job runs. */
	protected CommitDescriptor getSchedulingCommit() {
		return jobDescriptor.getSchedulingCommit();
	}

	/** Returns the name of the default branch of the project of the job. */
	protected String getDefaultBranchName() throws StorageException {
		return openIndexInProject(CommitDescriptorIndex.class).getDefaultBranchName();
	}

	/** Opens the global storage system. */
	protected GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		return indexLayer.openGlobalStorageSystem();
	}

	/** Opens the global index of the class. */
	protected <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return indexLayer.openGlobalIndex(indexClass);
	}

	/** Opens the storage system of the project of the job. */
	protected CommitResolvingStorageSystem openProjectStorageSystem() throws StorageException {
		return indexLayer.openProjectStorageSystem(getProjectId());
	}

	/** Opens the unversioned index of the class in the project of the job. */
	protected <T> T openIndexInProject(Class<T> indexClass) throws StorageException {
		return openIndexInProject(indexClass, null);
	}

	/** Opens the index of the class in the project of the job, in the version the option gives. */
	protected <T> T openIndexInProject(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the index of the class on the store of the name in the project of the job. */
	protected <T> T openNamedIndexInProject(String storeName, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem().openProjectIndex(indexClass, storeName, historyAccessOption);
	}

	/** Opens the branching layer of the store of the index class in the project of the job. */
	protected CommitLayeringBranchingLayer openBranchingLayerInProject(String storeName, Class<?> indexClass)
			throws StorageException {
		return openProjectStorageSystem().openBranchingLayer(indexClass);
	}
}
