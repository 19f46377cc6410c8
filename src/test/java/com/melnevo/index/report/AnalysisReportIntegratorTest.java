/*
 * Checks that the analysis report integrator skips malformed reports individually rather than
 * failing the whole step. The test first runs the file-system example project so that it has a
 * head commit. It then writes ten reports into the raw project storage at that commit's branch and
 * timestamp, and runs the integrator trigger through the step runner. Finally it reads which
 * report keys reached the parsed report index at the branch head. Each faulty report holds one
 * good entry and puts the text "x" where a number is expected, such as a line, count, visit count
 * or time.
 */
package com.melnevo.index.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.IndexServerStart;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/** Runs {@link AnalysisReportIntegrator} through the step runner on the reports of the file-system example project. */
class AnalysisReportIntegratorTest {

	/**
	 * A report of each of the nine formats with a good entry and one with a bad number is skipped as a parser fault;
	 * the good LCOV report of the same step is still integrated.
	 */
	@Test
	void skipsFaultyReportsOnly() throws Exception {
		IndexServerStart start = new IndexServerStart();
		start.load(new File("examples/example.tsanalysisprofile"));
		start.load(new File("examples/file-system.tsproject"));
		start.runProjects();
		InternalProjectId projectId = start.getIndexLayer().openProjectIndex()
				.resolveProject(new PublicProjectId("file-system-example")).getInternalId();
		// Reports are written to this storage system and the result is read back from it, so both
		// sides see the same data.
		SchemaAwareStorageSystem storageSystem = start.getIndexLayer().openRawProjectStorageSystem(projectId);
		String path = "src/com/example/Greeter.java";
		// Keys are report names. "good.lcov" is the only report expected to be parsed, and each of
		// the other nine covers one format.
		PairList<String, ReportContent> reports = new PairList<>();
		reports.add("good.lcov", report("SF:" + path + "\nDA:7,1\nDA:8,0\nend_of_record\n", EReportFormat.LCOV));
		// The same shape as the good report, except that the second DA record has "x" in place of
		// its line number.
		reports.add("lcov", report("SF:" + path + "\nDA:7,1\nDA:x,0\nend_of_record\n", EReportFormat.LCOV));
		reports.add("ms", report("<CoverageDSPriv><Lines><LnStart>7</LnStart><LnEnd>7</LnEnd><Coverage>0</Coverage>"
				+ "<SourceFileID>1</SourceFileID></Lines><Lines><LnStart>x</LnStart><LnEnd>8</LnEnd><Coverage>2"
				+ "</Coverage><SourceFileID>1</SourceFileID></Lines><SourceFileNames><SourceFileID>1</SourceFileID>"
				+ "<SourceFileName>" + path + "</SourceFileName></SourceFileNames></CoverageDSPriv>",
				EReportFormat.MS_COVERAGE));
		reports.add("vs", report("<results><modules><module><functions><function><ranges><range source_id=\"0\""
				+ " start_line=\"7\" end_line=\"7\" covered=\"yes\"/><range source_id=\"0\" start_line=\"x\""
				+ " end_line=\"8\" covered=\"no\"/></ranges></function></functions><source_files><source_file id=\"0\""
				+ " path=\"" + path + "\"/></source_files></module></modules></results>", EReportFormat.VS_COVERAGE));
		reports.add("bullseye", report("<BullseyeCoverage><src name=\"" + path + "\"><fn><probe line=\"7\""
				+ " event=\"full\"/><probe line=\"x\" event=\"none\"/></fn></src></BullseyeCoverage>",
				EReportFormat.BULLSEYE));
		// Here the bad value is the count attribute, not the line number, so a fault in either
		// field is exercised.
		reports.add("clover", report("<coverage><project><file path=\"" + path + "\"><line num=\"7\" type=\"stmt\""
				+ " count=\"1\"/><line num=\"8\" type=\"stmt\" count=\"x\"/></file></project></coverage>",
				EReportFormat.CLOVER));
		reports.add("opencover", report("<CoverageSession><Modules><Module><Files><File uid=\"1\" fullPath=\"" + path
				+ "\"/></Files><Classes><Class><Methods><Method><SequencePoints><SequencePoint vc=\"1\" sl=\"7\""
				+ " el=\"7\" fileid=\"1\"/><SequencePoint vc=\"x\" sl=\"8\" el=\"8\" fileid=\"1\"/></SequencePoints>"
				+ "</Method></Methods></Class></Classes></Module></Modules></CoverageSession>",
				EReportFormat.OPEN_COVER));
		// PC-lint and FindBugs are finding formats rather than coverage, so the skip is checked
		// for finding reports as well; the bad value is the second message's line or the second
		// bug's start.
		reports.add("pclint", report("<doc><message><file>" + path + "</file><line>7</line><code>534</code><desc>"
				+ "Ignoring return value</desc></message><message><file>" + path + "</file><line>x</line><code>715"
				+ "</code><desc>Symbol not referenced</desc></message></doc>", EReportFormat.PCLINT));
		reports.add("findbugs", report("<BugCollection><BugInstance type=\"DM_DEFAULT_ENCODING\"><SourceLine"
				+ " sourcepath=\"" + path + "\" start=\"7\" end=\"7\"/></BugInstance><BugInstance"
				+ " type=\"DM_EXIT\"><SourceLine sourcepath=\"" + path + "\" start=\"x\" end=\"8\"/></BugInstance>"
				+ "</BugCollection>", EReportFormat.FINDBUGS));
		// The xUnit report has no source path, and its bad value is the second test's time.
		reports.add("xunit", report("<assemblies><assembly><collection><test name=\"A.B.C\" type=\"A.B\" method=\"C\""
				+ " time=\"0.1\" result=\"Pass\"/><test name=\"A.B.D\" type=\"A.B\" method=\"D\" time=\"x\""
				+ " result=\"Pass\"/></collection></assembly></assemblies>", EReportFormat.XUNIT));
		// The reports are stored at the head commit's branch and timestamp, so a trigger run at
		// the head reads them.
		CommitDescriptor head = start.getStepRunner().getHeadCommit(projectId);
		storageSystem.openProjectIndex(ReportContentIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(head.getBranchName(), head.getTimestamp())).setValues(reports);
		// The trigger is built from the integrator class with the identifier "report-integrator"
		// and run for this project alone.
		start.getStepRunner().runTrigger(projectId,
				new TriggerBuilder(AnalysisReportIntegrator.class).build("report-integrator"));

		// A key list of exactly "good.lcov" shows that none of the nine faulty reports left an
		// entry, and that the good report was still stored under its own name.
		assertEquals(List.of("good.lcov"), storageSystem
				.openProjectIndex(ParsedReportIndex.class, HistoryAccessOption.readHead(head.getBranchName()))
				.getAllKeys());
	}

	/**
	 * Wraps the content with its format; the two remaining constructor arguments are left null for
	 * every report here.
	 */
	private static ReportContent report(String content, EReportFormat format) {
		return new ReportContent(content, format, null, null);
	}
}
