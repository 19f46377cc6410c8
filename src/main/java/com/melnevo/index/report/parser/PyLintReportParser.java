package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CaseFormat;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An {@link IReportParser} for the JSON export of PyLint reports.
 *
 * Example Pylint report in text format:
 * <pre><code>
 * No config file found, using default configuration
 * ************* Module foo.bar
 * foo/bar.py:1:0: R0801: Similar lines in 3 files
 * ==foo.foo:15
 * ==foo.bar:24
 * ==foo.baz:3
 *    def e_happybirthdayyou(x):
 *        """I wish you a happy birthday"""
 *        return z
 * Global evaluation
 * -----------------
 * Your code has been rated at 4.25/10 (previous run: 3.75/10, +0.50)</code></pre>
 *
 * Corresponding Pylint report in JSON format:
 * <pre><code>
 * no config file found, using default configuration
 * ************* Module foo.bar
 * {
 *  "type": "convention",
 *  "module": "streamlit",
 *  "obj": "",
 *  "line": 98,
 *  "column": 0,
 *  "path": "lib/streamlit/__init__.py",
 *  "symbol": "bad-option-value",
 *  "message": "Bad option value 'too-many-public-method'",
 *  "message-id": "W0012"
 *  "absolutePath": "/home/foo/bar.py"
 *  "messageName": "bad-option-value"
 * }
 * ************* Module foo.foo
 * {
 * 	"type": "convention",
 * 	"module": "streamlit",
 * 	"obj": "",
 * 	"line": 69,
 * 	…
 * }</code></pre>
 */
public class PyLintReportParser extends FindingCollectingReportParserBase {

	/**
	 * DOTALL plus a reluctant group lets a message span several lines but stops at the first
	 * following "absolutePath" key.
	 */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile(
			"message: \"(.*?)\", absolutePath:", Pattern.DOTALL);

	/**
	 * Lines starting with this are ignored when parsing the report.
	 */
	private static final String META_LINE_START = "*";

	private List<PylintReportEntry> reportEntries;

	@Override
	protected void resetState() {
		this.reportEntries = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, @Nullable String reportPath) throws ReportParserException {
		// Must run on the whole report before line splitting: a message containing newlines would
		// otherwise leave JSON objects spread over several lines, and each line must hold one
		// complete object.
		String fixedReport = fixReportSoLinesAreParsableJson(report);
		List<String> lines = StringUtils.splitLinesAsList(fixedReport);

		for (String line : lines) {
			// Skips blank lines and the "*************" module headers. Any other non-JSON line,
			// such as a "no config file found" notice, makes the whole parse fail.
			if (StringUtils.isEmpty(line) || line.startsWith(META_LINE_START)) {
				continue;
			}
			try {
				PylintReportEntry entry = JsonUtils.deserializeFromJsonWithNullCheck(line, PylintReportEntry.class);
				this.reportEntries.add(entry);
			} catch (SolmeRioException e) {
				throw new ReportParserException(
						"Could not parse PyLint report due to malformed line: " + line,
						e);
			}
		}
	}

	/**
	 * In the <code>output-format=json</code> for messages the <code>message</code> may contain newlines and that makes the
	 * resulting output formt <b>unparsable</b>. This method fixes such messages.
	 */
	private static String fixReportSoLinesAreParsableJson(String report) {
		Matcher matcher = MESSAGE_PATTERN.matcher(report);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Backslashes are escaped before quotes. In the other order, the backslash added in
			// front of a quote would itself be doubled.
			String escapedMessage = matcher.group(1).replace("\\", "\\\\").replace("\"", "\\\"");
			escapedMessage = truncateToFirstLine(escapedMessage);
			// Quoting is needed because the escaped text may contain "$" or "\", which
			// appendReplacement would otherwise read as group references.
			escapedMessage = Matcher.quoteReplacement("message: \"" + escapedMessage + "\", absolutePath:");
			matcher.appendReplacement(sb, escapedMessage);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static String truncateToFirstLine(String escapedMessage) {
		// A message that is empty after escaping gives an empty array here, so indexing [0] would
		// throw.
		return StringUtils.splitLines(escapedMessage)[0];
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (PylintReportEntry reportEntry : this.reportEntries) {
			Optional<String> uniformPath = resolvePath(reportEntry.absolutePath);
			int lineNumber = reportEntry.line;

			// Entries whose path does not resolve to a project file are dropped without notice.
			if (uniformPath.isEmpty()) {
				continue;
			}

			DetachedFinding finding = createLineFinding(lineNumber, uniformPath.get(), getRuleId(reportEntry), "Pylint",
					reportEntry.message);

			addFindingForPath(uniformPath.get(), finding);
		}
	}

	private static String getRuleId(PylintReportEntry reportEntry) {
		// Example: "bad-option-value" becomes "BadOptionValue", then "Bad Option Value", giving
		// the rule ID "Bad Option Value (W0012)".
		String niceRuleName = CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, reportEntry.messageName);
		niceRuleName = niceRuleName.replaceAll("([a-z])([A-Z])", "$1 $2");
		return niceRuleName + " (" + reportEntry.messageId + ")";
	}

	/**
	 * An entry of a PyLint report.
	 */
	private static class PylintReportEntry {

		@JsonProperty("messageId")
		public String messageId;

		@JsonProperty("line")
		public int line;

		@JsonProperty("message")
		public String message;

		@JsonProperty("absolutePath")
		public String absolutePath;

		@JsonProperty("messageName")
		public String messageName;

	}

}
