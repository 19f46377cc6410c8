package com.melnevo.index.report.testexecution.junit;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for the JUnit/TestNG test result file format.
 */
public class JUnitReportParser extends TestReportParserBase {

    /**
     * The tag of the test result note containing the parsed results.
     */
    private static final String TESTCASE_ELEMENT = "testcase";

    /**
     * The pattern that identifies the start of long parameterized JUnit test names.
     */
    private static final Pattern JUNIT_TEST_START_PATTERN = Pattern.compile("(?s)^([^( \\W]+\\([^)]*\\))(.*)");

    @Override
    protected void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
        try {
            XMLUtils.parseSAX(report, new JUnitSaxHandler());
        } catch (SAXException | IOException e) {
            throw new ReportParserException(e);
        } catch (SkipReportException e) {
            LOGGER.warn("Skipped parsing of report " + Optional.ofNullable(reportPath).orElse("<unknown>") + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Truncates parameterized test names that are longer than 400 chars. The truncated name is only used if it has
     * at most 347 chars; otherwise the full name is returned unchanged.
     *
     * @see TestExecution.Builder#fromClassAndName(String, String)
     */
    public static String truncateLongParameterizedTests(String testName) {
        // 400 is the length limit; names at or below it are returned unchanged without applying
        // the pattern.
        if (testName.length() <= 400) {
            // The test name does not need truncating
            return testName;
        }

        // The pattern needs a leading word followed by a parenthesized parameter list. Group 1
        // holds that head, for example "test(int)", and group 2 holds the remainder.
        Matcher matcher = JUNIT_TEST_START_PATTERN.matcher(testName);
        if (!matcher.matches()) {
            // Non parameterized test name, so truncation cannot help here
            return testName;
        }

        String shortenedTestName = TestExecution.Builder.buildTruncatedTestName(matcher.group(1), matcher.group(2));
        // 347 is the bound the shortened name has to meet; when it exceeds that, the full original
        // name is kept instead.
        if (shortenedTestName.length() <= 347) {
            // The remaining method call signature fits
            return shortenedTestName;
        }

        // The shortened name is still too long, therefore we simply return the full name unchanged
        return testName;
    }

    /**
     * Unchecked, so it can leave the SAX callbacks through DefaultHandler signatures; parseReport
     * catches it and logs the report as skipped instead of failing the upload.
     */
    private static class SkipReportException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public SkipReportException(String message) {
            super(message);
        }
    }

    /**
     * SAX handler implementation.
     */
    private class JUnitSaxHandler extends DefaultHandler {

        private String currentTestSuiteName;
        private TestExecution.Builder currentTestCase;
        private final StringBuilder currentText = new StringBuilder();
        private String errorMessage;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // Text is collected per element, so every opening tag clears it. The failure message
            // therefore holds only the text of the innermost element, not that of the whole test
            // case.
            currentText.setLength(0);
            if (TESTCASE_ELEMENT.equals(localName)) {
                enterTestCase(attributes);
            } else if ("testsuite".equals(localName)) {
                enterTestSuite(attributes);
            } else if ("error".equals(localName)) {
                // The message attribute is cleared once its error element is handled, so a later
                // failure does not reuse the message of an earlier error element.
                errorMessage = attributes.getValue("message");
            } else if ("failsafe-summary".equalsIgnoreCase(localName)) {
                throw new SkipReportException("Invalid file format. JUnit summary files should not be uploaded!");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            switch (localName) {
                case TESTCASE_ELEMENT:
                    // A closing testcase without a matching opening element passes null here.
                    // Clearing the current case afterwards lets the next testcase start without
                    // triggering the nesting check.
                    reportTestExecution(currentTestCase);
                    currentTestCase = null;
                    break;
                case "failure":
                    handleFailedTest(ETestExecutionResult.FAILURE);
                    break;
                case "error":
                    handleFailedTest(ETestExecutionResult.ERROR);
                    break;
                case "skipped":
                    // Unlike failure and error, a skipped element outside a testcase is not
                    // checked and fails with a NullPointerException.
                    currentTestCase.setResult(ETestExecutionResult.SKIPPED);
                    break;
            }
        }

        /**
         * Helper method for endElement failure/error.
         */
        private void handleFailedTest(ETestExecutionResult failure) throws SAXException {
            if (currentTestCase == null) {
                throw new SAXException("Encountered failure or error element outside of testcase element!");
            }
            if (errorMessage != null && !errorMessage.isEmpty()) {
                // The attribute message is appended after the element text, separated by a
                // "Message:" label. When there is no element text, the message stands alone
                // without the label.
                currentText.append(currentText.length() == 0 ? "" : "\nMessage: ").append(errorMessage);
            }
            errorMessage = null;
            currentTestCase.setResult(failure);
            currentTestCase.setFailureMessage(currentText.toString());
        }

        /**
         * Processes a new test suite element.
         */
        private void enterTestSuite(Attributes attributes) {
            currentTestSuiteName = attributes.getValue("name");
        }

        /**
         * Processes a new test case element.
         */
        private void enterTestCase(Attributes attributes) throws SAXException {
            if (currentTestCase != null) {
                throw new SAXException("Not expecting nested test cases!");
            }
            // The name is truncated before the builder is created, and a missing name attribute is
            // passed as null.
            String name = truncateLongParameterizedTests(attributes.getValue("name"));
            String className = attributes.getValue("classname");
            if (!StringUtils.isEmpty(className)) {
                // The builder is chosen in this order: the classname attribute first, then the
                // enclosing suite name when it differs from the test name, and the bare name
                // otherwise.
                currentTestCase = TestExecution.Builder.fromClassAndName(className, name);
            } else if (!StringUtils.isEmpty(currentTestSuiteName) && !currentTestSuiteName.equals(name)) {
                // No class name given, so the test suite name is used instead
                currentTestCase = TestExecution.Builder.fromClassAndName(currentTestSuiteName, name);
            } else {
                // Store test case directly in the testing namespace
                currentTestCase = TestExecution.Builder.fromPath(name);
            }

            String timeValue = attributes.getValue("time");
            if (timeValue != null) {
                // A time value that is not a number throws NumberFormatException, which none of
                // the catch clauses in parseReport handle.
                currentTestCase.setDurationInSeconds(Double.parseDouble(timeValue));
            }

            // Tests start out as passed or ignored; failure, error and skipped elements that
            // follow override this result when they close.
            if (Boolean.parseBoolean(attributes.getValue("ignored"))) {
                currentTestCase.setResult(ETestExecutionResult.IGNORED);
            } else {
                currentTestCase.setResult(ETestExecutionResult.PASSED);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside test cases is discarded, so suite-level output never ends up in a
            // failure message.
            if (currentTestCase != null) {
                currentText.append(ch, start, length);
            }
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            // Throw an SAXException here to halt parsing immediately
            throw e;
        }
    }
}
