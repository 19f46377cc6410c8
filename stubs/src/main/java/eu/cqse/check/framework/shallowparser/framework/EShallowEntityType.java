// Stand-in for the host engine's eu.cqse.check.framework.shallowparser.framework.EShallowEntityType (not part of this program): only the members this program calls.
package eu.cqse.check.framework.shallowparser.framework;

/** Stand-in for the engine's EShallowEntityType. */
public enum EShallowEntityType {

	/** Attribute. */
	ATTRIBUTE,

	/** Meta. */
	META,

	/** Method. */
	METHOD,

	/** Module. */
	MODULE,

	/** Statement. */
	STATEMENT,

	/** Type. */
	TYPE;
}
