/*
 * Test helpers for backup tools that build and inspect raw stores the way the program lays them
 * out. writeUpload records line coverage and a commit info into a raw store, writeBackup wraps
 * that store in a zip after a version entry, and after a tool runs, readNewBackupStore loads its
 * "backup-new.zip" from the same directory. commits and indexAt then read the history back. Every
 * raw store is wrapped in a CompressingStore both when writing and when reading, so both sides see
 * the same encoded layout.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Writes backups as the program does (version entry, raw compressed stores) and reads back what the tools write. */
final class BackupFixture {

	/**
	 * One schema entry shared by writing and reading, so both open the same result index.
	 */
	private static final SchemaEntry<?> SCHEMA = new SchemaEntry<>(ExternalAnalysisResultIndex.class);

	/** Writes an upload with line coverage for the paths, as the upload integration writes it. */
	static void writeUpload(IStore rawStore, String branch, long timestamp, String partition, String... paths)
			throws Exception {
		// The RecordingStore sits over the history view that reads the branch head and writes at
		// the given timestamp, so obtainDelta can later report what the result writes changed.
		RecordingStore recorder = new RecordingStore(HistoryAccessOption.readHeadWriteTimestamp(branch, timestamp)
				.createStore(new CompressingStore(rawStore), SCHEMA));
		ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(recorder);
		PairList<String, ExternalAnalysisResults> results = new PairList<>();
		for (String path : paths) {
			// Each path gets one line coverage result; with no paths an empty result list is
			// written.
			results.add(path, new ExternalAnalysisResults(new ExternalAnalysisResultLineCoverage(new LineCoverageInfo(true))));
		}
		index.setAnalysisResults(partition, results);
		// The commit info is written after the results because its delta is taken from the
		// recorder, which by then holds the result writes; the partition prefix is stripped from
		// that delta.
		index.setCommitInfo(new ExternalAnalysisCommitInfo(new CommitDescriptor(branch, timestamp), "user", "upload",
				partition, "session", IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recorder.obtainDelta(),
						partition), timestamp));
	}

	/** Writes a backup with the version entry and the store. */
	static File writeBackup(File directory, String storeName, IStore rawStore) throws Exception {
		// The output name is fixed, so a second call in the same directory overwrites the earlier
		// backup.
		File backup = new File(directory, "backup.zip");
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(new FileOutputStream(backup))) {
			// The version entry comes first and holds the current storage system version name;
			// BackupModifierToolBaseTest shows the tool refusing a backup that lacks it or has
			// another version.
			zip.putArchiveEntry(new ZipArchiveEntry("Melnevo-Version"));
			zip.write(EStorageSystemVersion.CURRENT_VERSION.name().getBytes(StandardCharsets.UTF_8));
			zip.closeArchiveEntry();
			zip.putArchiveEntry(new ZipArchiveEntry("projects/p/" + storeName));
			// The DataOutputStream is flushed but not closed, since closing it would also close
			// the zip stream before the entry and archive are finished.
			DataOutputStream out = new DataOutputStream(zip);
			StorageUtils.exportStore(rawStore, out);
			out.flush();
			zip.closeArchiveEntry();
		}
		return backup;
	}

	/** Reads the store of the backup that the tool wrote beside the input backup. */
	static IStore readNewBackupStore(File directory, String storeName) throws Exception {
		// If no entry matches the store name, the returned store stays empty.
		IStore store = new InMemoryStore();
		try (ZipArchiveInputStream zip = new ZipArchiveInputStream(
				new FileInputStream(new File(directory, "backup-new.zip")))) {
			ZipArchiveEntry entry;
			// Every entry is visited; reading through the zip stream yields only the current
			// entry's bytes, so the import stops at that entry's end.
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.getName().equals("projects/p/" + storeName)) {
					StorageUtils.importStore(store, new DataInputStream(zip));
				}
			}
		}
		return store;
	}

	/** Returns the commits of the raw branched store as "branch@timestamp<-parents". */
	static List<String> commits(IStore rawStore) throws Exception {
		// Commits are read through a CommitLayeringBranchingLayer over the compressing store and
		// formatted as, for example, "main@1000<-500,700", with nothing after "<-" when there are
		// no parents; sorting gives a stable order for comparison.
		return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(
				new CommitLayeringBranchingLayer(new CompressingStore(rawStore))).stream()
				.map(commit -> commit.getBranchName() + "@" + commit.getTimestamp() + "<-" + commit.getParentCommits()
						.stream().map(parent -> String.valueOf(parent.getTimestamp())).collect(Collectors.joining(",")))
				.sorted().collect(Collectors.toList());
	}

	/** Returns the result index as of the commit. */
	static ExternalAnalysisResultIndex indexAt(IStore rawStore, String branch, long timestamp) throws Exception {
		// A read-only view of the result index as it stood at that commit on the branch.
		return new ExternalAnalysisResultIndex(HistoryAccessOption.readTimestamp(branch, timestamp)
				.createStore(new CompressingStore(rawStore), SCHEMA));
	}
}
