/*
 * Builds one Requirement per CSV row and collects them for import. The base class reads the common
 * issue columns through parseIssue, and parseRequirement adds additional assignees, link roles and
 * linked requirements from columns 10 to 12. The list accumulates across addItem calls until
 * convertToImportInfos wraps it under CODE_PATH_KEY, and resetState starts a fresh list for the
 * next report.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoRequirements;
import org.solmerio.lib.commons.string.StringUtils;

public class RequirementCsvReportParser extends IssueCsvReportParserBase {

	/**
	 * This is the order of the expected header; rows are also read at indices 10 to 12 directly,
	 * so additional_assignees, linkRoles and linkedRequirements must keep their places here.
	 */
	private static final List<String> HEADER_FORMAT = Arrays.asList("id", "subject", "assignee", "author", "description",
			"created", "updated", "status", "closed", "url", "additional_assignees", "linkRoles", "linkedRequirements");

	/**
	 * Key under which convertToImportInfos packages the collected requirements.
	 */
	public static final String CODE_PATH_KEY = "-csv-requirements-";

	/**
	 * The requirements.
	 */
	private List<Requirement> requirements = new ArrayList<>();

	@Override
	protected void resetState() {
		// Drops the requirements of any earlier report so that they are not imported again.
		requirements = new ArrayList<>();
	}

	@Override
	protected List<String> getHeaderFormat() {
		return HEADER_FORMAT;
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return new ExternalAnalysisImportInfos(new ExternalAnalysisImportInfoRequirements(CODE_PATH_KEY, requirements));
	}

	@Override
	protected void addItem(List<String> row, List<String> header) throws ReportParserException {
		// Rows are appended in the order they are read, so the requirement list keeps the CSV
		// order.
		requirements.add(parseRequirement(row, header));
	}

	/**
	 * Parses a row of a CSV file to a {@link Requirement}.
	 */
	private Requirement parseRequirement(List<String> row, List<String> header) throws ReportParserException {
		// The shared issue columns come from the base class and may throw ReportParserException,
		// which aborts this row before anything is added.
		MelnevoIssue issue = parseIssue(row, header);
		// An issue without a parent ID gets an empty parent list.
		Requirement.RequirementBuilder requirementBuilder = new Requirement.RequirementBuilder(issue.getId(),
				issue.getCreated(), issue.getAdditionalFieldNames(), issue.getAdditionalFieldValues(),
				Collections.emptyList(), issue.getUrl(),
				issue.getParentId() == null ? Collections.emptyList() : List.of(issue.getParentId()));
		// fill requirement specific fields
		requirementBuilder = requirementBuilder.assignee(issue.getAssignee()).author(issue.getAuthor())
				.description(issue.getDescription()).status(issue.getStatus()).subject(issue.getSubject())
				.updated(issue.getUpdated());

		// These columns are read by position rather than by header name, so each row needs at
		// least 13 entries in the HEADER_FORMAT order.
		String additionalAssignees = row.get(10);
		List<String> parsedAdditionalAssignees = StringUtils.splitToList(additionalAssignees, ";");
		requirementBuilder.additionalAssignees(parsedAdditionalAssignees);

		String linkRoles = row.get(11);
		List<String> parsedLinkRoles = StringUtils.splitToList(linkRoles, ";");
		String linkedRequirements = row.get(12);
		List<String> parsedLinkedRequirements = StringUtils.splitToList(linkedRequirements, ";");

		// Roles and linked requirements are passed to the builder together, and the builder
		// decides how they are paired.
		requirementBuilder.linkedRequirements(parsedLinkRoles, parsedLinkedRequirements);
		return requirementBuilder.build();
	}

}
