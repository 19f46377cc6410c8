// Stand-in for the host engine's org.solmerio.engine.service.authentication.AuthenticationRequestHandler (not part of this program): only the members this program calls.
package org.solmerio.engine.service.authentication;

/** Handles the authentication of the requests to the service layer (no member is called by this program). */
public class AuthenticationRequestHandler {
}
