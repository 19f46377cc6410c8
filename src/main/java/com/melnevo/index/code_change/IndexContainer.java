package com.melnevo.index.code_change;

import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** The indexes of a parent commit the code change synchronization reads: content, change regions and method infos. */
public class IndexContainer {

	/** The parent commit. */
	private final CommitDescriptor commit;

	/** The content at the commit. */
	private final TokenElementIndex contentIndex;

	/** The change regions at the commit. */
	private final CodeChangeIndex codeChangeIndex;

	/** The method infos at the commit. */
	private final MethodInfoIndex methodInfoIndex;

	/** Creates the container. */
	public IndexContainer(CommitDescriptor commit, TokenElementIndex contentIndex, CodeChangeIndex codeChangeIndex,
			MethodInfoIndex methodInfoIndex) {
		// The fields are final and set only here, so a container always refers to the indexes of
		// one commit. The indexes are held, not copied.
		this.commit = commit;
		this.contentIndex = contentIndex;
		this.codeChangeIndex = codeChangeIndex;
		this.methodInfoIndex = methodInfoIndex;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the content index. */
	public TokenElementIndex getContentIndex() {
		return contentIndex;
	}

	/** Returns the code change index. */
	public CodeChangeIndex getCodeChangeIndex() {
		return codeChangeIndex;
	}

	/** Returns the method info index. */
	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}
}
