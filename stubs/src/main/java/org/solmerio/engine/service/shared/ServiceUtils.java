// Stand-in for the host engine's org.solmerio.engine.service.shared.ServiceUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared;

/** Stand-in for the engine's ServiceUtils. */
public class ServiceUtils {
}
