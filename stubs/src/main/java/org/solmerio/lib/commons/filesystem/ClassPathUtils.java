// Stand-in for the host engine's org.solmerio.lib.commons.filesystem.ClassPathUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.filesystem;

/** Stand-in for the engine's ClassPathUtils. */
public class ClassPathUtils {
}
