/*
 * Parses an MSTest result file whose data-driven test carries inner results and checks the result
 * and message stored per test path. The parser finds each result's class through its test
 * definition. A TreeMap keyed by uniform path collects the result and message of each execution,
 * and one assertion compares the whole map.
 */
package com.melnevo.index.report.testexecution.mstest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;

/** Reads the test executions of a small MSTest (TRX) report. */
class MsTestReportParserTest {

	/** A data-driven test: its result holds the results of its data rows as inner results. */
	@Test
	void dataDrivenTest() throws Exception {
		// Both inner results share the id t1 with their outer result; the class name "Calc.Tests,
		// Calc.Tests" becomes the path -test-/Calc/Tests, so only the part before the comma is
		// used.
		String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<TestRun xmlns=\"http://microsoft.com/schemas/VisualStudio/TeamTest/2010\"><Results>"
				+ "<UnitTestResult testId=\"t1\" testName=\"Adds\" outcome=\"Failed\" duration=\"00:00:00.03\">"
				+ "<InnerResults>"
				+ "<UnitTestResult testId=\"t1\" testName=\"Adds (1,2)\" outcome=\"Passed\" duration=\"00:00:00.01\"/>"
				+ "<UnitTestResult testId=\"t1\" testName=\"Adds (2,2)\" outcome=\"Failed\" duration=\"00:00:00.02\">"
				+ "<Output><ErrorInfo><Message>expected 4</Message></ErrorInfo></Output></UnitTestResult>"
				+ "</InnerResults></UnitTestResult>"
				+ "<UnitTestResult testId=\"t2\" testName=\"Subtracts\" outcome=\"Passed\" duration=\"00:00:00.01\"/>"
				+ "</Results><TestDefinitions>"
				+ "<UnitTest name=\"Adds\" id=\"t1\"><TestMethod className=\"Calc.Tests, Calc.Tests\" name=\"Adds\"/></UnitTest>"
				+ "<UnitTest name=\"Subtracts\" id=\"t2\"><TestMethod className=\"Calc.Tests, Calc.Tests\" name=\"Subtracts\"/></UnitTest>"
				+ "</TestDefinitions></TestRun>";
		MsTestReportParser parser = new MsTestReportParser();
		// The third argument keeps every path as it is; the fourth finds nothing for any path.
		parser.init(null, null, Optional::of, path -> Optional.empty(), null, null, null);
		parser.parse(report, null);
		// Any executions from the inner results would share the key of Adds, so the map holds two
		// entries.
		Map<String, String> executions = new TreeMap<>();
		for (ExternalAnalysisImportInfoTestExecution info : parser.getInfos()
				.filterByType(ExternalAnalysisImportInfoTestExecution.class)) {
			TestExecution execution = info.getData();
			executions.put(info.getUniformPath(), execution.getResult() + " " + execution.getMessage());
		}
		// The outer Adds result has no output of its own, so its message is null though an inner
		// row failed with a message.
		assertEquals(Map.of("-test-/Calc/Tests/Adds", "FAILURE null", "-test-/Calc/Tests/Subtracts", "PASSED null"),
				executions);
	}
}
