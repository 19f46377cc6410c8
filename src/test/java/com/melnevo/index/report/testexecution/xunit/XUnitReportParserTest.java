package com.melnevo.index.report.testexecution.xunit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoTestExecution;

/** Reads the test executions of an xUnit.net v2 report. */
class XUnitReportParserTest {

	/**
	 * A test with a display name, or without name, gets the path of its class and method, as one named by class and
	 * method does; a test without name, type and method is refused.
	 */
	@Test
	void displayNameGivesClassAndMethodPath() throws Exception {
		String report = "<assemblies><assembly name=\"Calc.Tests.dll\"><collection name=\"Calc\">"
				+ "<test name=\"Adds two numbers\" type=\"MyNs.CalcTests\" method=\"Adds\" time=\"0.01\""
				+ " result=\"Pass\"/><test name=\"MyNs.CalcTests.Divides\" type=\"MyNs.CalcTests\" method=\"Divides\""
				+ " time=\"0.02\" result=\"Pass\"/><test type=\"MyNs.CalcTests\" method=\"Negates\" result=\"Pass\"/>"
				+ "</collection></assembly></assemblies>";
		IReportParser parser = ReportParserFactory.createParser(EReportFormat.XUNIT);
		parser.init(null, null, Optional::of, path -> Optional.empty(), null, null, null);
		parser.parse(report, null);
		assertEquals(List.of("-test-/MyNs/CalcTests/Adds", "-test-/MyNs/CalcTests/Divides",
				"-test-/MyNs/CalcTests/Negates"),
				parser.getInfos().filterByType(ExternalAnalysisImportInfoTestExecution.class).stream()
						.map(ExternalAnalysisImportInfoTestExecution::getUniformPath).sorted().toList());
		assertThrows(ReportParserException.class, () -> parser.parse("<assemblies><test result=\"Pass\"/></assemblies>",
				null));
	}
}
