package com.melnevo.index.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Renders the review comment of a cluster through the factory of its cluster type. */
class EFindingClusterTypeTest {

	/** The structure findings of one method are listed each with its own message, not as instances of the first. */
	@Test
	void methodStructureCommentListsEachFinding() {
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		TrackedFinding longMethod = finding("F1", "Method `run` has 120 lines", 3, commit);
		TrackedFinding deepNesting = finding("F2", "Nesting depth 5 exceeds 3", 40, new CommitDescriptor("main", 500));
		MelnevoCommitLinkProvider links = new MelnevoCommitLinkProvider("http://melnevo", new PublicProjectId("p"),
				commit);

		IReviewComment comment = EFindingClusterType.METHOD_STRUCTURE_FINDINGS.createCommentProviderFactory().create(
				new FindingsForReviewComment(EFindingClusterType.METHOD_STRUCTURE_FINDINGS, List.of(deepNesting),
						List.of(longMethod)),
				new CommentProviderFactoryParameters(commit, null, null, null, null, links));

		// The header counts findings from both lists, and each line carries that finding's own
		// message and its detail link.
		assertEquals("[New] This method has 2 structure findings:\nLine 3: Method `run` has 120 lines ("
				+ links.createFindingsDetailLink("F1") + ")\nLine 40: Nesting depth 5 exceeds 3 ("
				+ links.createFindingsDetailLink("F2") + ")", comment.getText());
	}

	/** Returns a structure finding of the lines from the start line on in A.java, born at the commit. */
	private static TrackedFinding finding(String id, String message, int startLine, CommitDescriptor birth) {
		IndexFinding finding = new IndexFinding("Long Methods", "Structure", message,
				new TextRegionLocation("A.java", startLine * 10, startLine * 10 + 9, startLine, startLine + 1));
		// The id is what the detail link is built from, as the expected text shows.
		return new TrackedFinding(finding, id, birth, "p", null);
	}
}
