package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/** Runs {@link ExternalArchitectureUploadIndexMinimizer#main(String[])} on a backup with three architecture uploads. */
class ExternalArchitectureUploadIndexMinimizerTest {

	/**
	 * Name of the store inside the backup; the backup is written and the new backup is read under
	 * this same name.
	 */
	private static final String STORE = "external-architecture-uploads";

	@TempDir
	File tempDir;

	/**
	 * The first upload keeps the included architectures; later ones keep only changed architectures and deletions of
	 * kept ones; architectures not included with -a are dropped.
	 */
	@Test
	void keepsOnlyChangedIncludedArchitectures() throws Exception {
		IStore store = new InMemoryStore();
		// c.architecture is not named with -a, so the minimizer drops it even from the first
		// upload.
		upload(store, 1000, List.of("a.architecture", "b.architecture", "c.architecture"), List.of("<a/>", "<b/>", "<c/>"),
				List.of());
		// a.architecture is uploaded with unchanged content, so only b.architecture (now "<b2/>")
		// stays at 2000.
		upload(store, 2000, List.of("a.architecture", "b.architecture"), List.of("<a/>", "<b2/>"), List.of());
		// The deletion of a.architecture stays because a is kept; the deletion of c.architecture
		// goes because c never was.
		upload(store, 3000, List.of(), List.of(), List.of("a.architecture", "c.architecture"));
		File backup = BackupFixture.writeBackup(tempDir, STORE, store);

		// -a is given once per architecture to keep.
		ExternalArchitectureUploadIndexMinimizer.main(new String[] { "-f", backup.getPath(), "-a", "a.architecture",
				"-a", "b.architecture" });

		IStore result = BackupFixture.readNewBackupStore(tempDir, STORE);
		// Each entry reads "branch@timestamp<-parent"; all three commits keep their times and
		// parents, even when their upload shrinks.
		assertEquals(List.of("main@1000<-", "main@2000<-1000", "main@3000<-2000"), BackupFixture.commits(result));
		assertEquals("[a.architecture, b.architecture] [<a/>, <b/>] []", describe(result, 1000));
		assertEquals("[b.architecture] [<b2/>] []", describe(result, 2000));
		assertEquals("[] [] [a.architecture]", describe(result, 3000));
	}

	/**
	 * A finding-creation value is set in the kept architectures, and an unchanged architecture is still dropped; the
	 * first commit of a branch keeps its parent on the branch it came from.
	 */
	@Test
	void setsFindingCreationAndKeepsParentsOfBranches() throws Exception {
		IStore store = new InMemoryStore();
		List<String> paths = List.of("a.architecture");
		// The uploads carry finding-creation "all" so that -c none visibly replaces it.
		List<String> architectures = List.of("<a finding-creation=\"all\"/>");
		upload(store, 1000, paths, architectures, List.of());
		// Same content as at 1000, so this upload ends up empty after minimizing.
		upload(store, 2000, paths, architectures, List.of());
		HistoryAccessOption feature = HistoryAccessOption.readHeadWriteTimestamp("feature", 2500);
		// The feature branch starts from main@2000, which must stay its parent after the rewrite.
		feature.setExplicitParentCommit("main", 2000);
		// Same content as main@2000, so the feature commit's upload is emptied as well.
		index(store, feature).setCommitInfo(new ArchitectureUploadInfo("user", "upload", paths, architectures,
				List.of()));
		File backup = BackupFixture.writeBackup(tempDir, STORE, store);

		ExternalArchitectureUploadIndexMinimizer.main(new String[] { "-f", backup.getPath(), "-c", "none" });

		IStore result = BackupFixture.readNewBackupStore(tempDir, STORE);
		assertEquals(List.of("feature@2500<-2000", "main@1000<-", "main@2000<-1000"), BackupFixture.commits(result));
		assertEquals("[a.architecture] [<a finding-creation=\"none\"/>] []", describe(result, 1000));
		assertEquals("[] [] []", describe(result, 2000));
		assertEquals("[]", index(result, HistoryAccessOption.readTimestamp("feature", 2500)).getCommitInfo()
				.getUniformPaths().toString());
	}

	/** Writes an architecture upload as the upload service writes it. */
	private static void upload(IStore rawStore, long timestamp, List<String> paths, List<String> architectures,
			List<String> deleted) throws Exception {
		index(rawStore, HistoryAccessOption.readHeadWriteTimestamp("main", timestamp))
				.setCommitInfo(new ArchitectureUploadInfo("user", "upload", paths, architectures, deleted));
	}

	/** Returns the uploaded paths, contents and deleted paths of the commit. */
	private static String describe(IStore rawStore, long timestamp) throws Exception {
		ArchitectureUploadInfo info = index(rawStore, HistoryAccessOption.readTimestamp("main", timestamp))
				.getCommitInfo();
		return info.getUniformPaths() + " " + info.getArchitectures() + " " + info.getDeletedArchitectures();
	}

	private static ExternalArchitectureUploadIndex index(IStore rawStore, HistoryAccessOption access) throws Exception {
		// Same compressing layer and schema as the minimizer, so the test writes and reads the
		// layout the tool works on.
		return new ExternalArchitectureUploadIndex(access.createStore(new CompressingStore(rawStore),
				ExternalArchitectureUploadIndexMinimizer.EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
	}
}
