// Stand-in for the host engine's org.solmerio.engine.resource.util.UniformPathUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.resource.util;

/** Stand-in for the engine's UniformPathUtils. */
public class UniformPathUtils {
}
