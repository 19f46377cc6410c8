/*
 * Reads a TRX report in one SAX pass and only then turns each collected result into a test
 * execution. The join with the test definitions happens after parsing, so it works whether the
 * definitions come before or after the results that name them by testId. Nested UnitTestResult
 * elements are tracked on a stack, so a message goes to the innermost open result.
 */
package com.melnevo.index.report.testexecution.mstest;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses MSTest result files (TRX): each {@code UnitTestResult} gives the {@code testId}, {@code outcome},
 * {@code duration} and (in {@code Output/ErrorInfo/Message}) the message of a test run; the {@code UnitTest}
 * definitions give the class ({@code TestMethod className}, without the assembly) and name of each test id.
 */
public class MsTestReportParser extends TestReportParserBase {

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		// A fresh handler per call keeps the state of different reports apart.
		TrxHandler handler = new TrxHandler();
		try {
			XMLUtils.parseSAX(report, handler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
		for (Map<String, String> result : handler.results) {
			// If a result's testId has no definition, the testName attribute is used as a path
			// instead.
			String[] classAndName = handler.classAndNameByTestId.get(result.get("testId"));
			TestExecution.Builder builder;
			if (classAndName != null) {
				builder = TestExecution.Builder.fromClassAndName(classAndName[0], classAndName[1]);
			} else {
				builder = TestExecution.Builder.fromPath(result.get("testName"));
			}
			// A missing or unknown outcome becomes INCONCLUSIVE.
			builder.setResult(getResult(result.get("outcome")));
			// Without a duration attribute, the builder's duration is left unset.
			if (result.get("duration") != null) {
				builder.setDurationInSeconds(parseDuration(result.get("duration")));
			}
			// The message is null when the result had no Message element.
			builder.setFailureMessage(result.get("message"));
			reportTestExecution(builder);
		}
	}

	/**
	 * Matching is case-sensitive. For example, "Timeout" gives ERROR, "Pending" gives SKIPPED, and
	 * "passed" gives INCONCLUSIVE.
	 */
	private static ETestExecutionResult getResult(String outcome) {
		if (outcome == null) {
			return ETestExecutionResult.INCONCLUSIVE;
		}
		switch (outcome) {
		case "Passed":
			return ETestExecutionResult.PASSED;
		case "Failed":
			return ETestExecutionResult.FAILURE;
		case "Error":
		case "Aborted":
		case "Timeout":
			return ETestExecutionResult.ERROR;
		case "NotExecuted":
		case "Pending":
			return ETestExecutionResult.SKIPPED;
		default:
			return ETestExecutionResult.INCONCLUSIVE;
		}
	}

	/** Parses a duration of the form hh:mm:ss.fffffff into seconds. */
	private static double parseDuration(String duration) {
		// For example, "00:01:02.5000000" splits into "00", "01" and "02.5000000": 60 seconds plus
		// 2.5 gives 62.5. Anything without exactly two colons yields 0.
		String[] parts = duration.split(":");
		if (parts.length != 3) {
			return 0;
		}
		return Duration.ofHours(Long.parseLong(parts[0])).plusMinutes(Long.parseLong(parts[1])).toSeconds()
				+ Double.parseDouble(parts[2]);
	}

	/** Collects the results (as attribute maps with the message) and the test definitions. */
	private static class TrxHandler extends OfflineSaxHandlerBase {

		/**
		 * Results in the order their start tags appear, with inner results included.
		 */
		private final List<Map<String, String>> results = new ArrayList<>();
		/**
		 * Maps each test id to the class name before the first comma and the method name.
		 */
		private final Map<String, String[]> classAndNameByTestId = new HashMap<>();
		/**
		 * The innermost open result, or null outside all results.
		 */
		private Map<String, String> currentResult;
		/**
		 * The enclosing results of currentResult, innermost first.
		 */
		private final Deque<Map<String, String>> outerResults = new ArrayDeque<>();
		/**
		 * The id of the open UnitTest. It is reset at the UnitTest's end so that a TestMethod
		 * outside one is ignored.
		 */
		private String currentTestId;
		private boolean inMessage;
		private final StringBuilder message = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "UnitTestResult":
				// Saves the enclosing result before the inner one replaces it.
				if (currentResult != null) {
					outerResults.push(currentResult);
				}
				currentResult = new HashMap<>();
				// Added when it starts, so an outer result comes before its inner results.
				results.add(currentResult);
				// Attributes that are absent are stored as null.
				for (String name : new String[] { "testId", "testName", "outcome", "duration" }) {
					currentResult.put(name, attributes.getValue(name));
				}
				break;
			case "Message":
				// A Message outside any result is ignored. Clearing the buffer keeps text from an
				// earlier message out of this one.
				inMessage = currentResult != null;
				message.setLength(0);
				break;
			case "UnitTest":
				currentTestId = attributes.getValue("id");
				break;
			case "TestMethod":
				String className = attributes.getValue("className");
				if (currentTestId != null && className != null) {
					// For example, "Ns.MyTests, MyTestAssembly" becomes "Ns.MyTests".
					classAndNameByTestId.put(currentTestId,
							new String[] { className.split(",")[0].trim(), attributes.getValue("name") });
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void characters(char[] characters, int start, int length) {
			if (inMessage) {
				// Text can arrive in several chunks, so it is appended.
				message.append(characters, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("Message".equals(qName) && inMessage) {
				// A later Message in the same result overwrites this one.
				currentResult.put("message", message.toString().trim());
				inMessage = false;
			} else if ("UnitTestResult".equals(qName)) {
				// poll returns null on an empty stack, so after the outermost result closes,
				// currentResult is null again.
				currentResult = outerResults.poll();
			} else if ("UnitTest".equals(qName)) {
				currentTestId = null;
			}
		}
	}
}
