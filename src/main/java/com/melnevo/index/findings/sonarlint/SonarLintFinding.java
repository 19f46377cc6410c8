/*
 * Serializable snapshot of one SonarLint Issue, holding the message, rule key and start and end
 * line and offset, so findings can be kept in the cache index independently of the engine's
 * objects. The private constructor means instances come only from the of factory, and all fields
 * are final, so a finding never changes after it is built.
 */
package com.melnevo.index.findings.sonarlint;

import java.io.Serializable;

import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;

/**
 * SonarLint findings hold a message and at least one location.
 */
public class SonarLintFinding implements Serializable {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Copies each value straight from the issue with no checks; boxed Integers keep a null
	 * position as null instead of unboxing it.
	 */
	public static SonarLintFinding of(Issue issue) {
		return new SonarLintFinding(issue.getMessage(), issue.getRuleKey(), issue.getStartLine(),
				issue.getStartLineOffset(), issue.getEndLine(), issue.getEndLineOffset());
	}

	private final String message;

	/** Rule key. */
	private final String ruleKey;

	private final Integer startLine;

	private final Integer startLineOffset;

	private final Integer endLine;

	private final Integer endLineOffset;

	/**
	 * Argument order is message, rule key, then start line, start offset, end line and end offset,
	 * matching the order in of.
	 */
	private SonarLintFinding(String message, String ruleKey, Integer startLine, Integer startLineOffset,
							 Integer endLine, Integer endLineOffset) {
		this.message = message;
		this.ruleKey = ruleKey;
		this.startLine = startLine;
		this.startLineOffset = startLineOffset;
		this.endLine = endLine;
		this.endLineOffset = endLineOffset;
	}

	public String getMessage() {
		return message;
	}

	public String getRuleKey() {
		return ruleKey;
	}

	public Integer getStartLine() {
		return startLine;
	}

	public Integer getStartLineOffset() {
		return startLineOffset;
	}

	public Integer getEndLine() {
		return endLine;
	}

	public Integer getEndLineOffset() {
		return endLineOffset;
	}
}
