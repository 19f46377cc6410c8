// Stand-in for the host engine's org.solmerio.engine.service.shared.data.ExternalProcessStepInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

/** Stand-in for the engine's ExternalProcessStepInfo. */
public class ExternalProcessStepInfo {
}
