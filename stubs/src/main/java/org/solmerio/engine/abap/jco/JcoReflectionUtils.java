// Stand-in for the host engine's org.solmerio.engine.abap.jco.JcoReflectionUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.jco;

/** Stand-in for the engine's JcoReflectionUtils. */
public class JcoReflectionUtils {
}
