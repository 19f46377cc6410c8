// Stand-in for the host engine's org.solmerio.lib.commons.html.EHTMLElement (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.html;

/** Stand-in for the engine's EHTMLElement. */
public enum EHTMLElement {

	/** A. */
	A,

	/** B. */
	B,

	/** Body. */
	BODY,

	/** Br. */
	BR,

	/** Code. */
	CODE,

	/** Div. */
	DIV,

	/** H2. */
	H2,

	/** Html. */
	HTML,

	/** Li. */
	LI,

	/** P. */
	P,

	/** Pre. */
	PRE,

	/** Span. */
	SPAN,

	/** Table. */
	TABLE,

	/** Td. */
	TD,

	/** Th. */
	TH,

	/** Title. */
	TITLE,

	/** Tr. */
	TR,

	/** Ul. */
	UL;

	/** Returns the name of the element or attribute in HTML (lower case). */
	public String getName() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

}
