// Stand-in for the host engine's org.solmerio.engine.service.shared.data.TokenElementChurnInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

/** Stand-in for the engine's TokenElementChurnInfo. */
public class TokenElementChurnInfo {
}
