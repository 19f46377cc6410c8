// Stand-in for the host engine's org.solmerio.engine.service.authentication.AuthenticationManager (not part of this program): only the members this program calls.
package org.solmerio.engine.service.authentication;

/** Stand-in for the engine's AuthenticationManager. */
public class AuthenticationManager {
}
