// Stand-in for the host engine's org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.element_details;

/** Stand-in for the engine's InitialMacroDefinitionsDetail. */
public class InitialMacroDefinitionsDetail {
}
