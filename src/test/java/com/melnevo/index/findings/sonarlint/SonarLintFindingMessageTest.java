package com.melnevo.index.findings.sonarlint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Turns SonarLint finding messages into the Markdown of a finding message. */
class SonarLintFindingMessageTest {

	/** Quoted identifiers become code spans, other Markdown characters are escaped, the closing dot goes. */
	@Test
	void message() {
		assertEquals("Remove this unused `local_count` local variable",
				SonarLintRunner.adaptMessageAndEscapeMarkdown("Remove this unused \"local_count\" local variable."));
		// Only the closing dot goes; the dot in System.out stays, and each parenthesis and
		// asterisk gets a backslash.
		assertEquals("Replace this use of System.out by a logger \\(see \\*Logging\\*\\)",
				SonarLintRunner.adaptMessageAndEscapeMarkdown("Replace this use of System.out by a logger (see *Logging*)."));
	}
}
