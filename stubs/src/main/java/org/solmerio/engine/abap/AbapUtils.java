// Stand-in for the host engine's org.solmerio.engine.abap.AbapUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap;

/** Stand-in for the engine's AbapUtils. */
public class AbapUtils {
}
