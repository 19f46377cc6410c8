// Stand-in for the host engine's org.solmerio.lib.commons.markup.MarkupUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.markup;

/** Stand-in for the engine's MarkupUtils. */
public class MarkupUtils {
}
