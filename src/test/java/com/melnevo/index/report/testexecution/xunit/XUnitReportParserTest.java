package com.melnevo.index.report.testexecution.xunit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;

/** Reads the test executions of an xUnit.net v2 report. */
class XUnitReportParserTest {

	/** A test with a display name gets the path of its class and method, as one named by class and method does. */
	@Test
	void displayNameGivesClassAndMethodPath() throws Exception {
		String report = "<assemblies><assembly name=\"Calc.Tests.dll\"><collection name=\"Calc\">"
				+ "<test name=\"Adds two numbers\" type=\"MyNs.CalcTests\" method=\"Adds\" time=\"0.01\""
				+ " result=\"Pass\"/><test name=\"MyNs.CalcTests.Divides\" type=\"MyNs.CalcTests\" method=\"Divides\""
				+ " time=\"0.02\" result=\"Pass\"/></collection></assembly></assemblies>";
		XUnitReportParser parser = new XUnitReportParser();
		parser.init(null, null, Optional::of, path -> Optional.empty(), null, null, null);
		parser.parse(report, null);
		assertEquals(List.of("-test-/MyNs/CalcTests/Adds", "-test-/MyNs/CalcTests/Divides"),
				parser.getInfos().filterByType(ExternalAnalysisImportInfoTestExecution.class).stream()
						.map(ExternalAnalysisImportInfoTestExecution::getUniformPath).sorted().toList());
	}
}
