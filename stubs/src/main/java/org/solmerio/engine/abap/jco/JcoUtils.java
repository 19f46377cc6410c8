// Stand-in for the host engine's org.solmerio.engine.abap.jco.JcoUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.jco;

/** Stand-in for the engine's JcoUtils. */
public class JcoUtils {
}
