// Stand-in for the host engine's eu.cqse.check.framework.core.phase.ECodeViewOption (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.phase;

/** Stand-in for the engine's ECodeViewOption. */
public enum ECodeViewOption {

	/** Filtered preprocessed. */
	FILTERED_PREPROCESSED;

	/** The text views of an element, in which offsets are given. */
	public enum ETextViewOption {

		/** The text as stored (unfiltered). */
		UNFILTERED_CONTENT,

		/** The text after filtering. */
		FILTERED_CONTENT
	}
}
