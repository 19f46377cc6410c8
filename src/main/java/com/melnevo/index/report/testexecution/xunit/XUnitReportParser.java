/*
 * Parses an xUnit report in one SAX pass and reports each test when its element closes, so a
 * message from failure/message or reason is already on the builder. Class and method come from the
 * first case that fits: a name prefixed by the type, then type plus method, then the name alone as
 * a path. A bad time value or a test without any name aborts the parse, but tests reported before
 * that point stay reported.
 */
package com.melnevo.index.report.testexecution.xunit;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses xUnit.net (v2) XML result files: each {@code test} gives its {@code type} (class), {@code name} (the
 * class and method, maybe with parameters, or a display name), {@code method}, {@code time} in seconds and
 * {@code result} ("Pass", "Fail", "Skip", "NotRun"); the message is the text of {@code failure/message} or
 * {@code reason}.
 */
public class XUnitReportParser extends TestReportParserBase {

	@Override
	protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		try {
			// Errors thrown in the handler, including the SAXException for a nameless test,
			// surface here and are wrapped.
			XMLUtils.parseSAX(report, new XUnitHandler());
		} catch (SAXException | IOException | NumberFormatException | NullPointerException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Matching is case-sensitive. "Skip" and "NotRun" both count as skipped, and anything unknown
	 * is INCONCLUSIVE.
	 */
	private static ETestExecutionResult getResult(String result) {
		if (result == null) {
			return ETestExecutionResult.INCONCLUSIVE;
		}
		switch (result) {
		case "Pass":
			return ETestExecutionResult.PASSED;
		case "Fail":
			return ETestExecutionResult.FAILURE;
		case "Skip":
		case "NotRun":
			return ETestExecutionResult.SKIPPED;
		default:
			return ETestExecutionResult.INCONCLUSIVE;
		}
	}

	/** Reports each test when its element ends. */
	private class XUnitHandler extends OfflineSaxHandlerBase {

		private TestExecution.Builder currentTest;
		private boolean inMessage;
		private final StringBuilder message = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			if ("test".equals(qName)) {
				String type = attributes.getValue("type");
				String name = attributes.getValue("name");
				// For example, type "Ns.Calc" with name "Ns.Calc.Add(x: 1)" gives class "Ns.Calc"
				// and name "Add(x: 1)". A display name such as "adds numbers" instead falls to the
				// type and method case.
				if (type != null && name != null && name.startsWith(type + ".")) {
					currentTest = TestExecution.Builder.fromClassAndName(type, name.substring(type.length() + 1));
				} else if (type != null && attributes.getValue("method") != null) {
					currentTest = TestExecution.Builder.fromClassAndName(type, attributes.getValue("method"));
				} else if (name == null) {
					throw new SAXException("Test without name, and without type and method, in xUnit report");
				} else {
					currentTest = TestExecution.Builder.fromPath(name);
				}
				currentTest.setResult(getResult(attributes.getValue("result")));
				if (attributes.getValue("time") != null) {
					// A time attribute that is not a number throws NumberFormatException, which
					// parseReport wraps.
					currentTest.setDurationInSeconds(Double.parseDouble(attributes.getValue("time")));
				}
			} else if (currentTest != null && ("message".equals(qName) || "reason".equals(qName))) {
				// Text is captured only inside an open test, and each message or reason starts an
				// empty buffer.
				inMessage = true;
				message.setLength(0);
			}
		}

		@Override
		public void characters(char[] characters, int start, int length) {
			// Text can arrive in several chunks, so it is appended.
			if (inMessage) {
				message.append(characters, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (inMessage && ("message".equals(qName) || "reason".equals(qName))) {
				// If a test has both a message and a reason, the later one wins.
				currentTest.setFailureMessage(message.toString().trim());
				inMessage = false;
			} else if ("test".equals(qName) && currentTest != null) {
				reportTestExecution(currentTest);
				// Clearing the test keeps message elements after it from reaching a reported
				// builder.
				currentTest = null;
			}
		}
	}
}
