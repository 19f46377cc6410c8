package com.melnevo.index.issues.melnevo;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;

/** Validates the issue ID pattern of the commit message issue tracker as set through its option. */
class CommitMessageIssueTrackerConnectorDescriptorTest {

	/** A pattern with an unclosed group is rejected; a well-formed one passes. */
	@Test
	void rejectsBrokenIssuePattern() throws Exception {
		CommitMessageIssueTrackerConnectorDescriptor descriptor = new CommitMessageIssueTrackerConnectorDescriptor();
		// An unclosed group does not compile as a regex, so validate throws.
		descriptor.getOptionByName("Issue ID pattern in commit messages").setValue("(PROJ-\\d+");
		assertThrows(ConnectorValidationException.class, descriptor::validate);

		// The same option is set again, so the second validate checks the closed pattern and must
		// not throw.
		descriptor.getOptionByName("Issue ID pattern in commit messages").setValue("(PROJ-\\d+)");
		descriptor.validate();
	}
}
