// Stand-in for the host engine's org.solmerio.lib.commons.html.EHTMLAttribute (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.html;

/** Stand-in for the engine's EHTMLAttribute. */
public enum EHTMLAttribute {

	/** Border. */
	BORDER,

	/** Class. */
	CLASS,

	/** Href. */
	HREF,

	/** Id. */
	ID;

	/** Returns the name of the element or attribute in HTML (lower case). */
	public String getName() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

}
