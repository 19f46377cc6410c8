// Stand-in for the host engine's org.solmerio.lib.commons.html.EHTMLElement (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.html;

/** Stand-in for the engine's EHTMLElement. */
public enum EHTMLElement {
}
