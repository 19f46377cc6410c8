// Stand-in for the host engine's org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer (not part of this program): only the members this program calls.
package org.solmerio.engine.resource.text.filter.util;

/** Stand-in for the engine's StringOffsetTransformer. */
public class StringOffsetTransformer {
}
