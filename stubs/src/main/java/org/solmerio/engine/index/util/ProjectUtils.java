// Stand-in for the host engine's org.solmerio.engine.index.util.ProjectUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.util;

/** Stand-in for the engine's ProjectUtils. */
public class ProjectUtils {
}
