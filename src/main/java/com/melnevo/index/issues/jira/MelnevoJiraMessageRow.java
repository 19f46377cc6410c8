package com.melnevo.index.issues.jira;

import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides access to a field in the Melnevo message-info {@link JiraTableMarkdownBuilder}
 */
public class MelnevoJiraMessageRow {

	private JiraTableMarkdownBuilder jiraTableBuilder = new JiraTableMarkdownBuilder();

	/**
	 * The marker identifying the start of a Melnevo Info table.
	 * See {@link #toJiraMessage(boolean)}
	 */
	public static final String MELNEVO_MESSAGE_START_MARKER = "Melnevo Info\r\n----\r\n";
	private String projectSpecificLinePrefix = null;

	/** Creates an empty message row. */
	public MelnevoJiraMessageRow() {
	}

	/** Creates a copy of this message */
	public MelnevoJiraMessageRow copy() {
		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow(jiraTableBuilder.copy());
		message.projectSpecificLinePrefix = projectSpecificLinePrefix;
		return message;
	}

	private MelnevoJiraMessageRow(JiraTableMarkdownBuilder jiraTableBuilder) {
		this.jiraTableBuilder = jiraTableBuilder;
	}

	/**
	 * Writes the report's ratio and builds a link to the {@link MelnevoProjectLinkProvider#createIssuePerspectiveLink}.
	 * If any of the arguments needed to create the Melnevo link is {@code null}
	 * or empty, the link is omitted.
	 */
	public void setTgaRatio(PublicProjectId projectId, String baseUrl, MelnevoIssue.MelnevoIssueId issueId, Double ratio,
							boolean hideResolvedFindingsInLink) {
		if (ratio == null) {
			// A missing ratio still writes an empty cell plus an extra separator, so the following
			// columns stay aligned.
			jiraTableBuilder.withEmptyNonHeaderCell().withAdditionalCellSeparator();
			return;
		}

		// The ratio is a fraction, so 0.1234 is rendered as "12.34%".
		String ratioPercentage = String.format("%.2f%%", ratio * 100);
		if (StringUtils.isEmpty(baseUrl) || projectId == null || issueId == null) {
			jiraTableBuilder.withNonHeaderCell(ratioPercentage);
		} else {
			MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectId);
			// This uses Jira link syntax [text|url], so the percentage becomes the link text.
			String tgaRatioLink = "[" + ratioPercentage + "|" +
					linkProvider.createIssuePerspectiveLink(issueId.getInternalId(),
							hideResolvedFindingsInLink) + "]";
			jiraTableBuilder.withNonHeaderCell(tgaRatioLink);
		}
	}

	/**
	 * Writes the escaped project name and remembers the resulting line prefix.
	 */
	public void setProjectName(String projectName) {
		// A pipe separates cells in Jira tables, so it is escaped in the project name; for example
		// "a|b" becomes "a\|b".
		String escapedProjectName = StringUtils.escapeChars(projectName, CollectionUtils.asMap(Pair.createPair("|", "\\|")));
		// The prefix matches the start of this project's row in rendered markup and can be used to
		// find the row again in an existing message.
		this.projectSpecificLinePrefix = "|" + escapedProjectName + "|";
		jiraTableBuilder.withNonHeaderCell(escapedProjectName);
	}

	/**
	 * Returns the line prefix identifying the row of the project, or {@code null} if no project name was set.
	 */
	public String getProjectSpecificLinePrefix() {
		return this.projectSpecificLinePrefix;
	}

	/**
	 * Starts a new table row.
	 */
	public void skipToNextLine() {
		jiraTableBuilder.withNewRow();
	}

	/**
	 * Writes the finding churn and builds a link to {@link MelnevoProjectLinkProvider#createIssuePerspectiveLink}.
	 * If any of the arguments needed to create the Melnevo link is {@code null}
	 * or empty, the link is omitted.
	 */
	public void setFindingChurn(PublicProjectId projectId, String baseUrl, MelnevoIssue.MelnevoIssueId issueId,
								FindingChurnList findingChurn, boolean hideResolvedFindingsInLink) {
		if (findingChurn == null) {
			// Unlike the ratio cell, no additional separator is written here.
			jiraTableBuilder.withEmptyNonHeaderCell();
			return;
		}
		if (StringUtils.isEmpty(baseUrl) || projectId == null || issueId == null) {
			jiraTableBuilder.withNonHeaderCell(buildFindingChurnMessage(findingChurn));
		} else {
			String targetUrl =
					new MelnevoProjectLinkProvider(baseUrl, projectId).createIssuePerspectiveLink(
							issueId.getInternalId(), hideResolvedFindingsInLink);
			jiraTableBuilder.withNonHeaderCell(
					"[" + buildFindingChurnMessage(findingChurn) + "|" + targetUrl + "]");
		}
	}

	/** Summarizes how many findings were added, are in changed code and were removed. */
	private static String buildFindingChurnMessage(FindingChurnList findingChurn) {
		List<String> findingChanges = new ArrayList<>();

		appendMessageIfNotZero(findingChurn.getAddedFindings().size(), "added", findingChanges);
		appendMessageIfNotZero(findingChurn.getFindingsInChangedCode().size(), "in changed code", findingChanges);
		appendMessageIfNotZero(findingChurn.getRemovedFindings().size(), "removed", findingChanges);

		// An empty churn is rendered as "no change" so the cell never stays blank.
		if (findingChanges.isEmpty()) {
			findingChanges.add("no change");
		}

		// Example output: "3 added, 1 removed". Categories with a count of zero are left out.
		return StringUtils.concat(findingChanges, ", ");
	}

	private static void appendMessageIfNotZero(int size, String qualifier, List<String> messages) {
		if (size > 0) {
			messages.add(size + " " + qualifier);
		}
	}

	/**
	 * Renders the message using {@link JiraTableMarkdownBuilder#build}.
	 * Optionally prepends the start marker so that the message can be identified again.
	 */
	public String toJiraMessage(boolean withMarker) {
		StringBuilder builder = new StringBuilder();
		if (withMarker) {
			builder.append(MELNEVO_MESSAGE_START_MARKER);
		}
		builder.append(jiraTableBuilder.build());
		return builder.toString();
	}

	/** Prepends the standard header row. */
	public void prependStandardHeader() {
		// The cells are prepended one by one, so they appear in the reverse order of these calls:
		// Project name, Findings balance, Test Gap.
		jiraTableBuilder.withPrependedNewRow()
				.withPrependedHeaderCell("Test Gap")
				.withPrependedHeaderCell("Findings balance")
				.withPrependedHeaderCell("Project name");
	}

	/**
	 * This renders the whole table just to check emptiness, so the cost grows with the table size.
	 */
	public boolean isEmpty() {
		return jiraTableBuilder.build().isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MelnevoJiraMessageRow message = (MelnevoJiraMessageRow) o;
		// Equality depends only on the table content; projectSpecificLinePrefix is ignored.
		return Objects.equals(jiraTableBuilder, message.jiraTableBuilder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(jiraTableBuilder);
	}

}
