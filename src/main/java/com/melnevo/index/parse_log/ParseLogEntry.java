package com.melnevo.index.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * An entry representing a log message during the analysis of a certain file for a certain analysis origin at a
 * certain revision.
 */
@ExportToTypeScript
public class ParseLogEntry implements Serializable, Comparable<ParseLogEntry> {

	private static final long serialVersionUID = 1L;

	/** Comparator that compares by commit (desc) > file name (asc) > line number (asc) */
	private static final Comparator<ParseLogEntry> PARSE_LOG_COMPARATOR = Comparator
			.comparing(ParseLogEntry::getCommit).reversed()
			.thenComparing(ParseLogEntry::getUniformPath)
			.thenComparing(ParseLogEntry::getLineNumber);

	/** the origin of the warning */
	@JsonProperty("origin")
	private final EParseLogOrigin origin;

	/** the actual message */
	@JsonProperty("message")
	private final String message;

	/** the file being analyzed as the warning occurred (if any, may be <code>null</code>) */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** the commit the parsing that generated this message took place */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/**
	 * the (optional) line number within {@link #uniformPath} the message refers to
	 */
	@JsonProperty("lineNumber")
	private final int lineNumber;

	public ParseLogEntry(EParseLogOrigin origin, String message, String uniformPath, CommitDescriptor commit,
			int lineNumber) {
		this.origin = origin;
		this.message = message;
		this.uniformPath = uniformPath;
		this.commit = commit;
		this.lineNumber = lineNumber;
	}

	/** Getter. */
	public String getMessage() {
		return message;
	}

	/** Getter. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Getter. */
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
    @Override
	public int compareTo(ParseLogEntry entry) {
		// Entries with equal commit, path and line compare as 0, even if their origin or message
		// differ.
		return PARSE_LOG_COMPARATOR.compare(this, entry);
	}
}
