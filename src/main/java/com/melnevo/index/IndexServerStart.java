package com.melnevo.index;

import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.StepRunner;
import org.solmerio.engine.index.run.scheduling.MaintenanceScheduler;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.OperatingSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;

/**
 * Starts the bundle in place of its host engine: sets up the engine stand-in (an index layer on in-memory storage
 * and a scheduler), constructs the {@link BundleContext}, loads each file named on the command line through the
 * file loader registered for its extension, runs each loaded project's analysis triggers, and then runs the registered
 * periodic maintenance jobs at their cron times until the process is stopped.
 */
public class IndexServerStart {

	/** Access to the indexes, kept in memory. */
	private final IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
			new StorageCacheProvider(), new LocalMessageBroker());

	/** The locks of the loaders and jobs, by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** Hands out the lock of a name. */
	private final ILockProvider lockProvider = name -> locks.computeIfAbsent(name, key -> new ReentrantLock());

	/** The configuration of the instance. */
	private final InstanceConfiguration instanceConfiguration = new InstanceConfiguration();

	/** Runs the projects' analysis triggers and what the scheduler is asked to run. */
	private final StepRunner stepRunner = new StepRunner(indexLayer, lockProvider, instanceConfiguration);

	/**
	 * Sets up the engine stand-in and constructs the bundle context, which registers the bundle's parts; saves the
	 * schema of the global indexes it registered, as the engine does, so that a backup's global stores can be restored,
	 * and records the versions of the stored formats in the meta index, as the engine does, for the backups.
	 */
	public IndexServerStart() throws StorageException {
		// Constructing the context registers the bundle's parts, including its global indexes, so
		// it must come first: the schema saved next is read from the registry it fills.
		new BundleContext();
		indexLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		// The format versions go into the meta index so that a backup taken from this instance
		// records which versions its data has.
		MetaIndex metaIndex = indexLayer.openMetaIndex();
		metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		metaIndex.setValue(EAnalysisProfileVersion.CURRENT_VERSION, EAnalysisProfileVersion.class);
		metaIndex.setValue(EProjectConfigurationVersion.CURRENT_VERSION, EProjectConfigurationVersion.class);
		metaIndex.setValue(EMetricThresholdConfigurationVersion.CURRENT_VERSION,
				EMetricThresholdConfigurationVersion.class);
		// This runs last, so if it throws, the schema and versions are already stored.
		storeSystemInfo();
	}

	/** Stores the system information fragments of the Java VM and the operating system, as the engine does. */
	private void storeSystemInfo() throws StorageException {
		SystemInfoIndex systemInfoIndex = indexLayer.openGlobalStorageSystem().openGlobalIndex(SystemInfoIndex.class);
		for (SystemInfoFragmentBase fragment : List.of(new JavaSystemInfoFragment(),
				new OperatingSystemInfoFragment())) {
			// Keyed by the fragment's class name, so storing again replaces each fragment instead
			// of adding another.
			systemInfoIndex.setValue(fragment.getClass().getName(), fragment);
		}
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Loads the file through the loader registered for its extension and returns what the loader returns. */
	public String load(File file) throws IOException {
		// The loader is looked up by the whole file name. A file without a matching loader fails
		// with an IOException, which main reports for that file alone.
		IFileLoader loader = FileLoaderRegistry.getInstance().getFileLoader(file.getName())
				.orElseThrow(() -> new IOException("No file loader for " + file));
		// The loader gets the same index layer, lock provider and configuration as the step runner
		// and the scheduler, so all of them share one storage and one set of locks.
		return loader.loadFile(file, indexLayer, lockProvider, instanceConfiguration);
	}

	/** Returns the runner of the projects' analysis triggers. */
	public StepRunner getStepRunner() {
		return stepRunner;
	}

	/**
	 * Runs each loaded project's analysis through the step runner (see {@link StepRunner#runProject}) and then what the
	 * scheduler was asked to run; returns one line per project: how many triggers ran (and how many had no new data),
	 * and each that failed, with its error.
	 */
	public List<String> runProjects() throws StorageException {
		List<String> lines = new ArrayList<>();
		// Only projects that exist at this call are run, so every file must be loaded first.
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			StepRunner.ProjectRun run = stepRunner.runProject(project.getInternalId());
			StringBuilder line = new StringBuilder("Project " + project.getPrimaryPublicId() + ": ran "
					+ run.getRunCount() + " triggers (" + run.getSkippedCount() + " more had no new data), "
					+ run.getFailures().size() + " failed");
			// Failures are appended in the order the failures map gives them.
			run.getFailures().forEach((name, error) -> line.append("; ").append(name).append(": ").append(error));
			lines.add(line.toString());
		}
		return lines;
	}

	/** Runs the registered maintenance jobs at their cron times, from the next minute on. */
	public MaintenanceScheduler startScheduler() throws IOException {
		MaintenanceScheduler scheduler = new MaintenanceScheduler(indexLayer, lockProvider, instanceConfiguration);
		scheduler.start();
		return scheduler;
	}

	/**
	 * Loads the files given as arguments, prints the result of each, runs the loaded projects' triggers, then runs
	 * until stopped.
	 */
	public static void main(String[] args) throws Exception {
		// A StorageException here ends the program before any file is loaded.
		IndexServerStart start = new IndexServerStart();
		for (String fileName : args) {
			try {
				// Each file is loaded on its own, so one failing file does not keep the others
				// from loading.
				System.out.println(start.load(new File(fileName)));
			} catch (IOException | RuntimeException e) {
				// Runtime exceptions are reported too, so a loader bug does not abort the start.
				// The cause is printed because the outer message may not show it.
				System.out.println("Cannot load " + fileName + ": " + e
						+ (e.getCause() == null ? "" : ", caused by " + e.getCause()));
			}
		}
		start.runProjects().forEach(System.out::println);
		MaintenanceScheduler scheduler = start.startScheduler();
		// The main thread never returns, so this hook is what closes the scheduler when the
		// process is stopped.
		Runtime.getRuntime().addShutdownHook(new Thread(scheduler::close));
		System.out.println("Running " + PeriodicMaintenanceJobRegistry.getInstance().getScheduledJobs().size()
				+ " maintenance jobs at their cron times; stop with Ctrl+C.");
		// the scheduler's thread does the work; this one waits until the process is stopped
		Thread.currentThread().join();
	}
}
