/*
 * Tests the single-commit copy that the backup tools rely on, without any zip. One upload with
 * findings and coverage is written into a compressed in-memory store the way the upload
 * integration records it. It is then copied into a second store with a finding category to remove,
 * and once more with a path mapping. The first copy is read back through the tools' input index,
 * and the second is expected to fail.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the rules of {@link ExternalAnalysisResultIndexUtils#copyCommit} that the backup tools' -r (finding
 * categories to remove) and path rewriting rest on, on an upload with findings.
 */
class ExternalAnalysisResultIndexUtilsTest {

	/**
	 * Same branch and timestamp as the upload that writeUpload writes.
	 */
	private static final ParentedCommitDescriptor COMMIT = new ParentedCommitDescriptor("main", 1000);

	/**
	 * Findings of a removed category go, an element left without results goes, the kept findings get the fixed
	 * analysis timestamp; findings can't be moved to another path.
	 */
	@Test
	void removesFindingCategoriesAndRefusesToMoveFindings() throws Exception {
		IStore input = new CompressingStore(new InMemoryStore());
		PairList<String, ExternalAnalysisResults> results = new PairList<>();
		// A.java has only an FxCop finding, so removing FxCop leaves it without results.
		results.add("A.java", new ExternalAnalysisResults(findings("FxCop")));
		// B.java keeps its Custom finding after the FxCop one is removed.
		results.add("B.java", new ExternalAnalysisResults(findings("FxCop", "Custom")));
		// C.java holds only coverage, which the category filter does not touch.
		results.add("C.java", new ExternalAnalysisResults(new ExternalAnalysisResultLineCoverage(new LineCoverageInfo(true))));
		writeUpload(input, results);

		IStore output = new CompressingStore(new InMemoryStore());
		// The pattern support has no include or exclude patterns and keeps every path; the set
		// lists the categories to remove.
		ExternalAnalysisResultIndexUtils.copyCommit(COMMIT, input, output, new IncludeExcludeAntPatternSupport(),
				Set.of("FxCop"));

		ExternalAnalysisResultIndex copied = ExternalAnalysisResultIndexUtils.createInputIndex(COMMIT, output);
		// A.java is gone because its only result was removed.
		assertEquals(List.of("B.java", "C.java"), copied.getAllElementPaths("unit"));
		List<IndexFinding> kept = copied.getAnalysisResults("unit", List.of("B.java")).get(0)
				.getByType(ExternalAnalysisResultFindings.class).get(0).getData();
		assertEquals(1, kept.size());
		assertEquals("Custom", kept.get(0).getCategoryName());
		// The findings were written with 500, so 1 shows that the copy overwrote the analysis
		// timestamp.
		assertEquals(1L, kept.get(0).getAnalysisTimestamp());

		// The mapping prefixes every path with "new/", and copying findings under a mapping fails
		// with an error that names the findings class.
		AssertionError error = assertThrows(AssertionError.class,
				() -> ExternalAnalysisResultIndexUtils.copyCommit(COMMIT, input,
						new CompressingStore(new InMemoryStore()), new IncludeExcludeAntPatternSupport(), Set.of(),
						path -> "new/" + path));
		assertTrue(error.getMessage().contains(ExternalAnalysisResultFindings.class.getCanonicalName()));
	}

	/** Returns a findings result with one finding of each category, analysed at 500. */
	private static ExternalAnalysisResultFindings findings(String... categories) {
		List<IndexFinding> findings = new ArrayList<>();
		for (String category : categories) {
			IndexFinding finding = new IndexFinding("group", category, "message", new ElementLocation("X.java"));
			// A timestamp other than 1 makes the rewrite visible in the copy.
			finding.setAnalysisTimestamp(500);
			findings.add(finding);
		}
		return new ExternalAnalysisResultFindings(findings);
	}

	/** Writes the results as the upload of {@link #COMMIT} in partition "unit", as the upload integration does. */
	private static void writeUpload(IStore store, PairList<String, ExternalAnalysisResults> results) throws Exception {
		// The recording store wraps a history store that writes at main@1000 on top of the head,
		// and it collects the changes made through it.
		RecordingStore recorder = new RecordingStore(HistoryAccessOption.readHeadWriteTimestamp("main", 1000)
				.createStore(store, new SchemaEntry<>(ExternalAnalysisResultIndex.class)));
		ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(recorder);
		// The results must be written before the delta is taken, or the commit info would record
		// no changed paths.
		index.setAnalysisResults("unit", results);
		// The recorded delta is passed with the "unit" partition prefix stripped from its keys.
		index.setCommitInfo(new ExternalAnalysisCommitInfo(new CommitDescriptor("main", 1000), "user", "upload", "unit",
				"session", IntegrateImportedAnalysisResultsTrigger.stripPartitionPrefix(recorder.obtainDelta(), "unit"),
				1000));
	}
}
