// Stand-in for the host engine's org.solmerio.lib.commons.string.LineOffsetConverter (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.string;

/** Stand-in for the engine's LineOffsetConverter. */
public class LineOffsetConverter {
}
