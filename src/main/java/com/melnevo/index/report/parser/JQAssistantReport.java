/*
 * Maps the XML report written by jQAssistant onto nested classes through Jackson annotations and
 * exposes only what finding creation needs. getElements walks the group tree recursively and keeps
 * constraints and concepts whose status is warning or failure and that carry a result. For such an
 * element, getLocations reads the result's column header to find the primary column, then takes
 * the source location from that column in each row. Any element or list may be missing from the
 * XML, so every step checks for null instead of assuming a complete report.
 */
package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonMerge;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents a short version of a report produced by jQAssistant.
 */
@JacksonXmlRootElement(localName = "jqassistant-report")
public class JQAssistantReport {


	private static final String GROUP_ELEMENT = "group";
	private static final String CONSTRAINT_ELEMENT = "constraint";
	private static final String CONCEPT_ELEMENT = "concept";
	private static final String COLUMN_ELEMENT = "column";
	private static final String COLUMNS_ELEMENT = "columns";
	private static final String DESCRIPTION_ELEMENT = "description";
	private static final String RESULT_ELEMENT = "result";
	private static final String ROW_ELEMENT = "row";
	private static final String ROWS_ELEMENT = "rows";
	private static final String SOURCE_ELEMENT = "source";
	private static final String STATUS_ELEMENT = "status";
	private static final String ID_ATTRIBUTE = "id";
	private static final String PRIMARY_ATTRIBUTE = "primary";
	private static final String FILE_NAME_ATTRIBUTE = "fileName";
	private static final String START_LINE_ATTRIBUTE = "startLine";
	private static final String END_LINE_ATTRIBUTE = "endLine";
	private static final String FAILURE = "failure";
	private static final String WARNING = "warning";

	/**
	 * Groups appear directly under the root without a wrapper element, so repeated group elements
	 * are read into this set.
	 */
	@JacksonXmlElementWrapper(useWrapping = false)
	@XmlElement(name = GROUP_ELEMENT)
	private Set<Group> groups;

	public Set<Element> getElements() {
		// A fresh set is filled on each call, so the result does not share state between calls.
		return collectElements(groups, new HashSet<>());
	}

	/**
	 * Iterates through the entire tree of groups, since groups can be nested.
	 */
	public static Set<Element> collectElements(Set<Group> groups, Set<Element> elements) {
		// A report or group with no nested group elements leaves this null, which simply ends the
		// recursion.
		if (groups == null) {
			return elements;
		}
		for (Group group : groups) {
			if (group == null) {
				continue;
			}
			elements.addAll(group.getRelevantElements());
			// The recursive call fills the same set it is given, so elements from every depth end
			// up in one set.
			elements.addAll(collectElements(group.getGroups(), elements));
		}
		return elements;
	}

	private static class Group {
		/**
		 * Constraints, concepts and subgroups can be interleaved and repeated inside a group,
		 * hence the unwrapped, merged sets.
		 */
		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = GROUP_ELEMENT)
		private Set<Group> groups;
		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = CONSTRAINT_ELEMENT)
		private Set<Element> constraints;
		@JacksonXmlElementWrapper(useWrapping = false)
		@JsonMerge
		@XmlElement(name = CONCEPT_ELEMENT)
		private Set<Element> concepts;

		/**
		 * @return relevant elements for finding creation (only failing/warning ones that have a result are
		 * relevant).
		 */
		private Set<Element> getRelevantElements() {
			Set<Element> elements = new HashSet<>();
			if (constraints != null) {
				// Elements with a passing status, or failing ones without a result, yield no
				// finding and are dropped here.
				elements.addAll(constraints.stream().filter(Group::isRelevantForFindingCreation).collect(
						Collectors.toSet()));
			}
			if (concepts != null) {
				elements.addAll(concepts.stream().filter(Group::isRelevantForFindingCreation).collect(
						Collectors.toSet()));
			}
			return elements;
		}

		private static boolean isRelevantForFindingCreation(Element element) {
			// The result check matters because a failing element without result rows has nothing
			// to point at.
			return element.isRelevantForFindingCreation() && element.getResult() != null;
		}

		/**
		 * @return groups within a jQAssistant group.
		 */
		public Set<Group> getGroups() {
			return groups;
		}
	}

	/**
	 * Represents an element from the report. This can be a concept or a constraint.
	 */
	public static class Element {
		@JacksonXmlProperty(localName = ID_ATTRIBUTE, isAttribute = true)
		private String id;
		@JacksonXmlProperty(localName = DESCRIPTION_ELEMENT)
		private Description description;
		@JacksonXmlProperty(localName = RESULT_ELEMENT)
		private Result result;
		@JacksonXmlProperty(localName = STATUS_ELEMENT)
		private Status status;

		public boolean isRelevantForFindingCreation() {
			return isWarning() || isFailure();
		}

		public Set<Source> getLocations() {
			// An element without a result has no locations rather than failing.
			if (result == null) {
				return new HashSet<>();
			}
			return result.getLocations();
		}

		public String getId() {
			return id;
		}

		public String getDescription() {
			return description.getText();
		}

		public Result getResult() {
			return result;
		}

		public boolean isWarning() {
			// The status text must match "warning" exactly, including case; a missing status is
			// neither warning nor failure.
			return status != null && WARNING.equals(status.getText());
		}

		public boolean isFailure() {
			return status != null && FAILURE.equals(status.getText());
		}
	}

	private static class Description {
		@JacksonXmlText
		private String text;

		public String getText() {
			return text;
		}
	}

	private static class Status {
		@JacksonXmlText
		private String text;

		public String getText() {
			return text;
		}
	}

	private static class Result {
		@JacksonXmlProperty(localName = COLUMNS_ELEMENT)
		private Columns columns;
		@JacksonXmlProperty(localName = ROWS_ELEMENT)
		private Rows rows;

		/**
		 * @return source locations within a jQAssistant rule's results.
		 */
		public Set<Source> getLocations() {
			// The column header decides which column of each row holds the location to report.
			int primaryColumnIndex = getPrimaryColumnIndex();
			if (primaryColumnIndex == -1) {
				return new HashSet<>();
			}
			Set<Source> sources = new HashSet<>();
			// A result with columns but without rows has no locations.
			if (rows == null || rows.getRows() == null) {
				return sources;
			}
			for (Row row : rows.getRows()) {
				if (row == null || row.getColumns() == null) {
					continue;
				}
				// For example, with the columns [Type, Method primary="true"] the index is 1, so
				// the source of each row's second column is used.
				RowColumn column = row.getColumns().get(primaryColumnIndex);
				// Rows whose chosen column has no source element add no location.
				if (column != null && column.getSource() != null) {
					sources.add(column.getSource());
				}
			}
			return sources;
		}

		/**
		 * @return -1 if no columns exist
		 */
		private int getPrimaryColumnIndex() {
			// Only a missing column header yields -1, and then the result has no locations.
			if (columns == null || columns.getColumns() == null) {
				return -1;
			}
			for (int i = 0; i < columns.getColumns().size(); i++) {
				Column column = columns.getColumns().get(i);
				// Only the exact attribute value "true" marks the primary column.
				if ("true".equals(column.getPrimary())) {
					return i;
				}
			}
			// When columns exist but none is marked primary, the first column is used.
			return 0;
		}
	}

	private static class Columns {
		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = COLUMN_ELEMENT)
		private List<Column> columns;

		public List<Column> getColumns() {
			return columns;
		}
	}

	private static class Column {
		@JacksonXmlProperty(localName = PRIMARY_ATTRIBUTE, isAttribute = true)
		private String primary;
		@JacksonXmlText
		private String text;

		public String getPrimary() {
			return primary;
		}

		public String getText() {
			return text;
		}
	}

	private static class Rows {
		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = ROW_ELEMENT)
		private List<Row> rows;

		public List<Row> getRows() {
			return rows;
		}
	}

	private static class Row {
		@JacksonXmlElementWrapper(useWrapping = false)
		@XmlElement(name = COLUMN_ELEMENT)
		private List<RowColumn> columns;

		public List<RowColumn> getColumns() {
			return columns;
		}
	}

	private static class RowColumn {
		@JacksonXmlProperty(localName = SOURCE_ELEMENT)
		private Source source;

		public Source getSource() {
			return source;
		}
	}

	/**
	 * Represents the information about a source location inside a jQAssistant result.
	 */
	public static class Source {
		/**
		 * Line numbers are kept as raw attribute text and parsed only when a location is built.
		 */
		@JacksonXmlProperty(localName = FILE_NAME_ATTRIBUTE, isAttribute = true)
		private String fileName;
		@JacksonXmlProperty(localName = START_LINE_ATTRIBUTE, isAttribute = true)
		private String startLine;
		@JacksonXmlProperty(localName = END_LINE_ATTRIBUTE, isAttribute = true)
		private String endLine;

		public String getFileName() {
			return fileName;
		}

		public String getStartLine() {
			return startLine;
		}

		public String getEndLine() {
			return endLine;
		}
	}
}
