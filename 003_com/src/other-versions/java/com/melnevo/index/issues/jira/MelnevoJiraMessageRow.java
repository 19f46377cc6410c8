/*
 * Builds a Jira wiki-markup table of per-project test gap and finding churn, leaving row and cell
 * layout to JiraTableMarkdownBuilder. Callers fill the current row left to right through the set
 * methods and start another row with skipToNextLine. prependStandardHeader puts a header row in
 * front of the rows already added. toJiraMessage renders the table, optionally preceded by the
 * start marker. copy and equality both go through the wrapped table builder.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents (a single or number of complete rows) of a Melnevo-Info message.
 *
 * The content can be specified via the set* methods that will add the content as a cell to the current row. A new row
 * is only started when {@link #skipToNextLine()} is called.
 *
 * To output the final table, {@link #toJiraMessage(boolean)} can be used, which can prefix the message with
 * {@link #MELNEVO_MESSAGE_START_MARKER} to facilitate parsing the data in future updates.
 */
public class MelnevoJiraMessageRow {
	private JiraTableMarkdownBuilder jiraTableBuilder = new JiraTableMarkdownBuilder();
	public static final String MELNEVO_MESSAGE_START_MARKER = "Melnevo Info\r\n----\r\n";
	/**
	 * Null until setProjectName runs, then the escaped name wrapped in pipes, for example
	 * "|Core|".
	 */
	private String projectSpecificLinePrefix = null;

	public MelnevoJiraMessageRow() {}

	/**
	 * The table builder is duplicated through its own copy method, and the line prefix is carried
	 * over so the copy keeps reporting the same project.
	 */
	public MelnevoJiraMessageRow copy() {
		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow(jiraTableBuilder.copy());
		message.projectSpecificLinePrefix = this.projectSpecificLinePrefix;
		return message;
	}

	private MelnevoJiraMessageRow(JiraTableMarkdownBuilder jiraTableBuilder) {
		this.jiraTableBuilder = jiraTableBuilder;
	}

	public void setTgaRatio(String projectAlias, String baseUrl, String issueId, Double ratio,
							boolean hideResolvedFindingsInLink) {
		// A missing ratio still fills its column, with an empty cell followed by an extra
		// separator.
		if (ratio == null) {
			jiraTableBuilder.withEmptyNonHeaderCell()
					.withAdditionalCellSeparator();
			return;
		}

		// Uses the default locale, so a ratio of 0.4567 gives "45.67%" with a locale-dependent
		// decimal separator.
		String ratioPercentage = String.format("%.2f%%", ratio * 100);
		// A link in Jira markup "[text|url]" is only built when base URL, issue id and project
		// alias are all non-empty.
		if (!StringUtils.isEmpty(baseUrl) && !StringUtils.isEmpty(issueId) &&
				!StringUtils.isEmpty(projectAlias)) {
			MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectAlias);
			String link = "[" + ratioPercentage + "|" + (linkProvider
					.createIssuePerspectiveLink(issueId, hideResolvedFindingsInLink)) + "]";
			jiraTableBuilder.withNonHeaderCell(link);
		} else {
			// Fall back if there is no link to add.
			jiraTableBuilder.withNonHeaderCell(ratioPercentage);
		}
	}

	public void setProjectName(String projectName) {
		// The pipe separates Jira table cells, so "A|B" is escaped to "A\|B" and the prefix
		// becomes "|A\|B|".
		projectName = StringUtils.escapeChars(projectName, CollectionUtils.asMap(Pair.createPair("|", "\\|")));
		projectSpecificLinePrefix = "|" + projectName + "|";
		jiraTableBuilder.withNonHeaderCell(projectName);
	}

	public String getProjectSpecificLinePrefix() {
		return projectSpecificLinePrefix;
	}

	/** Adds an empty new row. */
	public void skipToNextLine() {
		jiraTableBuilder.withNewRow();
	}

	public void setFindingChurn(String projectAlias, String baseUrl, String issueId,
								FindingChurnList findingChurn, boolean hideResolvedFindingsInLink) {
		// Unlike a missing ratio, a missing churn adds only an empty cell, with no extra
		// separator.
		if (findingChurn == null) {
			jiraTableBuilder.withEmptyNonHeaderCell();
			return;
		}

		if (!StringUtils.isEmpty(baseUrl) && !StringUtils.isEmpty(projectAlias) &&
				!StringUtils.isEmpty(issueId)) {
			MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl,
					projectAlias);

			String findingChurnLink = linkProvider.createIssuePerspectiveLink(issueId,
					hideResolvedFindingsInLink);
			jiraTableBuilder.withNonHeaderCell(
					"[" + buildFindingChurnMessage(findingChurn)
							+ "|" + findingChurnLink + "]");
		} else {
			jiraTableBuilder.withNonHeaderCell(buildFindingChurnMessage(findingChurn));
		}
	}

	/**
	 * Zero counts are left out, so 3 added, 0 in changed code and 1 removed give "3 added, 1
	 * removed"; all three zero give "no change".
	 */
	private static String buildFindingChurnMessage(FindingChurnList findingChurn) {
		List<String> findingChanges = new ArrayList<>();
		appendMessageIfNotZero(findingChurn.getAddedFindings().size(), "added", findingChanges);
		appendMessageIfNotZero(findingChurn.getFindingsInChangedCode().size(), "in changed code", findingChanges);
		appendMessageIfNotZero(findingChurn.getRemovedFindings().size(), "removed", findingChanges);

		if (findingChanges.isEmpty()) {
			findingChanges.add("no change");
		}

		return StringUtils.concat(findingChanges, ", ");
	}

	private static void appendMessageIfNotZero(int size, String qualifier, List<String> messages) {
		if (size > 0) {
			messages.add(size + " " + qualifier);
		}
	}

	public String toJiraMessage(boolean withMarker) {
		StringBuilder builder = new StringBuilder();
		if(withMarker) {
			builder.append(MELNEVO_MESSAGE_START_MARKER);
		}
		builder.append(jiraTableBuilder.build());
		return builder.toString();
	}

	public void prependStandardHeader() {
		jiraTableBuilder.withPrependedNewRow()
				.withPrependedHeaderCell("Test Gap")
				.withPrependedHeaderCell("Findings balance")
				.withPrependedHeaderCell("Project name");
	}

	/**
	 * Renders the whole table on every call and checks for an empty string, so any row or cell
	 * added makes the message non-empty.
	 */
	public boolean isEmpty() {
		return jiraTableBuilder.build().isEmpty();
	}

	/**
	 * Equality looks only at the table builder; projectSpecificLinePrefix does not take part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MelnevoJiraMessageRow message = (MelnevoJiraMessageRow) o;
		return Objects.equals(jiraTableBuilder, message.jiraTableBuilder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(jiraTableBuilder);
	}
}
