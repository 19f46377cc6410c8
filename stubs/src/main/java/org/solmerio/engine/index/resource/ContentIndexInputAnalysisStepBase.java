// Stand-in for the host engine's org.solmerio.engine.index.resource.ContentIndexInputAnalysisStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;

/** Base class of analysis steps that process the changes of the content of the project. */
public abstract class ContentIndexInputAnalysisStepBase extends AnalysisStepBase {

	/** The content of the project. */
	@IndexAccess(indexName = "content", value = EIndexAccessMode.READ_ONLY)
	protected TokenElementIndex contentIndex;

	/** The changes of the content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;
}
