// Stand-in for the host engine's org.solmerio.engine.service.authentication.SessionIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.authentication;

/** Stand-in for the engine's SessionIndex. */
public class SessionIndex {
}
