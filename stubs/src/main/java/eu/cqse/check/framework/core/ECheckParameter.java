// Stand-in for the host engine's eu.cqse.check.framework.core.ECheckParameter (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core;

/** Stand-in for the engine's ECheckParameter. */
public enum ECheckParameter {

	/** Abstract syntax tree. */
	ABSTRACT_SYNTAX_TREE,

	/** Clang. */
	CLANG,

	/** Type resolution. */
	TYPE_RESOLUTION;
}
