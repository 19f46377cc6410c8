/*
 * Stores an AutoStorageSnapshotOption that points to a file in the temporary directory,
 * initialises and runs the trigger against a start that loaded the example profile, and reads the
 * written file into a new start. Finding the example profile in that new start shows the snapshot
 * carried the analysis profiles across.
 */
package com.melnevo.index.backup.snapshot;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melnevo.index.IndexServerStart;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;

/** Runs {@link AutoStorageSnapshotTrigger} as the scheduler runs it for its stored option. */
class AutoStorageSnapshotTriggerTest {

	@TempDir
	File dir;

	/** The snapshot of a start that loaded the sample profile restores the profile into a fresh start. */
	@Test
	void snapshotRestoresIntoFreshStart() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		AutoStorageSnapshotOption option = new AutoStorageSnapshotOption();
		// The snapshot is written to this path, and the same path is later passed to the reader.
		option.storageLocation = new File(dir, "snapshot.gz").getPath();
		ServerOptionRegistry.getInstance().putOption("server", AutoStorageSnapshotOption.OPTION_NAME, null, option,
				start.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
		AutoStorageSnapshotTrigger trigger = new AutoStorageSnapshotTrigger();
		// The descriptor names the option that was stored above, and the lock function gives a new
		// lock for each name.
		trigger.init(new JobDescriptor(null, null, AutoStorageSnapshotTrigger.class, null,
				AutoStorageSnapshotOption.OPTION_NAME, "test"), start.getIndexLayer(), IProfilingMonitor.EMPTY,
				name -> new ReentrantLock(), dir, new InstanceConfiguration(), status -> { });
		trigger.execute();

		IndexServerStart target = new IndexServerStart();
		// The target start loaded nothing itself, so the profile can only come from the snapshot.
		StorageSnapshotBackupUtils.readSnapshotBackup(option.storageLocation, target.getIndexLayer());
		assertNotNull(target.getIndexLayer().openAnalysisProfileIndex().getValue("Example Java"));
	}
}
