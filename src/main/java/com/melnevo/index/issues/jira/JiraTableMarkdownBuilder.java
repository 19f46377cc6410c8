package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a table in Jira's wiki markup: header cells are written {@code ||text||}, other cells {@code |text|}; rows
 * are separated by line breaks.
 */
public class JiraTableMarkdownBuilder {

	/** The markup of the rows. */
	private final List<StringBuilder> rows = new ArrayList<>();

	/** Constructor. */
	public JiraTableMarkdownBuilder() {
		// The list always holds at least one row, so currentRow and rows.get(0) always have a row
		// to work on.
		rows.add(new StringBuilder());
	}

	/** Returns a copy of this builder. */
	public JiraTableMarkdownBuilder copy() {
		JiraTableMarkdownBuilder copy = new JiraTableMarkdownBuilder();
		// Drops the row the constructor added, so the copy has exactly as many rows as this
		// builder.
		copy.rows.clear();
		for (StringBuilder row : rows) {
			// Each row gets its own StringBuilder, so appending to the copy leaves this builder
			// unchanged.
			copy.rows.add(new StringBuilder(row));
		}
		return copy;
	}

	/** Adds a (non-header) cell with the text to the current (last) row. */
	public JiraTableMarkdownBuilder withNonHeaderCell(String text) {
		StringBuilder row = currentRow();
		if (row.length() == 0) {
			// Only the first cell of a row adds the leading bar, so cells "a" and "b" give
			// "|a|b|".
			row.append('|');
		}
		row.append(text).append('|');
		return this;
	}

	/** Adds an empty (non-header) cell to the current row. */
	public JiraTableMarkdownBuilder withEmptyNonHeaderCell() {
		return withNonHeaderCell(" ");
	}

	/** Adds a cell separator to the current row. */
	public JiraTableMarkdownBuilder withAdditionalCellSeparator() {
		currentRow().append('|');
		return this;
	}

	/** Starts a new row after the current one. */
	public JiraTableMarkdownBuilder withNewRow() {
		rows.add(new StringBuilder());
		return this;
	}

	/** Adds a new (empty) first row. */
	public JiraTableMarkdownBuilder withPrependedNewRow() {
		rows.add(0, new StringBuilder());
		return this;
	}

	/** Adds a header cell with the text at the start of the first row. */
	public JiraTableMarkdownBuilder withPrependedHeaderCell(String text) {
		StringBuilder row = rows.get(0);
		if (row.length() == 0) {
			// An empty first row gets its closing bars first, so "x" becomes "||x||", and a later
			// "y" gives "||y||x||".
			row.append("||");
		}
		row.insert(0, "||" + text);
		return this;
	}

	/** Returns the markup of the table (rows without cells are left out). */
	public String build() {
		List<String> lines = new ArrayList<>();
		for (StringBuilder row : rows) {
			if (row.length() > 0) {
				lines.add(row.toString());
			}
		}
		return String.join("\r\n", lines);
	}

	private StringBuilder currentRow() {
		return rows.get(rows.size() - 1);
	}

	@Override
	public boolean equals(Object other) {
		// Equality compares the built markup, so builders that differ only in empty rows are
		// equal.
		return other instanceof JiraTableMarkdownBuilder && build().equals(((JiraTableMarkdownBuilder) other).build());
	}

	@Override
	public int hashCode() {
		return build().hashCode();
	}
}
