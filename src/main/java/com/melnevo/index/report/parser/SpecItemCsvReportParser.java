/*
 * Turns each CSV row into a SpecItem. The common issue columns are read through parseIssue, and
 * columns 10 to 14 are read by fixed position for additional assignees, link roles, linked items,
 * type and type abbreviation. Each parsed item goes into specItems. convertToImportInfos hands the
 * whole list over under CODE_PATH_KEY together with connectorId, and resetState replaces it with
 * an empty list.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.requirements_tracing.model.SpecItem;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoSpecItems;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Imports spec items from CSV reports. */
public class SpecItemCsvReportParser extends IssueCsvReportParserBase {

	/**
	 * The fixed row indexes in parseSpecItem rely on this order: additional_assignees is at index
	 * 10, linkRoles at 11, linkedRequirements at 12, type at 13 and typeAbbreviation at 14, so
	 * reordering or inserting columns shifts what they read.
	 */
	private static final List<String> HEADER_FORMAT =
			Arrays.asList("id", "subject", "assignee", "author", "description", "created", "updated", "status", "closed",
					"url", "additional_assignees", "linkRoles", "linkedRequirements", "type", "typeAbbreviation");

	/** The code path key under which the imported spec items are stored. */
	public static final String CODE_PATH_KEY = "-csv-spec-items-";

	private List<SpecItem> specItems = new ArrayList<>();

	@Override
	protected void resetState() {
		specItems = new ArrayList<>();
	}

	@Override
	protected List<String> getHeaderFormat() {
		return HEADER_FORMAT;
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		// Wraps every spec item added since the last reset.
		return new ExternalAnalysisImportInfos(
				new ExternalAnalysisImportInfoSpecItems(CODE_PATH_KEY, specItems, connectorId));
	}

	@Override
	protected void addItem(List<String> row, List<String> header) throws ReportParserException {
		specItems.add(parseSpecItem(row, header));
	}

	private SpecItem parseSpecItem(List<String> row, List<String> header) throws ReportParserException {
		MelnevoIssue issue = parseIssue(row, header);

		// All additional fields are typed as String
		List<String> additionalTypes = CollectionUtils.repeat(index -> "String", issue.getAdditionalFieldNames().size());

		// A null parent id becomes an empty list, and any other parent id becomes a one-element
		// list.
		SpecItem.SpecItemBuilder specItemBuilder =
				new SpecItem.SpecItemBuilder(issue.getId(), issue.getCreated(), issue.getAdditionalFieldNames(),
						issue.getAdditionalFieldValues(), additionalTypes, issue.getUrl(),
						issue.getParentId() == null ? List.of() : List.of(issue.getParentId()));

		specItemBuilder = specItemBuilder.assignee(issue.getAssignee()).author(issue.getAuthor())
				.description(issue.getDescription()).status(issue.getStatus()).subject(issue.getSubject())
				.updated(issue.getUpdated());

		// Columns are taken by position rather than by header name, so a row with fewer than 15
		// cells makes List.get throw IndexOutOfBoundsException.
		String additionalAssignees = row.get(10);
		// The cell is split on ";" into a list of assignees.
		List<String> parsedAdditionalAssignees = StringUtils.splitToList(additionalAssignees, ";");
		specItemBuilder.additionalAssignees(parsedAdditionalAssignees);

		String linkRoles = row.get(11);
		List<String> parsedLinkRoles = StringUtils.splitToList(linkRoles, ";");
		String linkedSpecItems = row.get(12);
		List<String> parsedLinkedSpecItems = StringUtils.splitToList(linkedSpecItems, ";");

		String type = row.get(13);
		// Type and abbreviation are passed unchanged into MelnevoIssueTypeInfo below.
		String typeAbbreviation = row.get(14);

		// Link roles and linked spec items are passed as two separate lists, from columns 11 and
		// 12, each split on ";"; the i-th linked spec item is the one linked by the i-th role.
		specItemBuilder.linkedSpecItems(parsedLinkRoles, CollectionUtils.map(parsedLinkedSpecItems, List::of))
				.typeInfo(new MelnevoIssueTypeInfo(type, typeAbbreviation));

		return specItemBuilder.build();
	}
}
