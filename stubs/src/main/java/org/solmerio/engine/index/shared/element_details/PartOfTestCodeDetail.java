// Stand-in for the host engine's org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail (not part of this program): only the members this program calls.
package org.solmerio.engine.index.shared.element_details;

/** Stand-in for the engine's PartOfTestCodeDetail. */
public class PartOfTestCodeDetail {
}
