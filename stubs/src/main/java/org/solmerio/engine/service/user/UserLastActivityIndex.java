// Stand-in for the host engine's org.solmerio.engine.service.user.UserLastActivityIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.service.user;

/** Stand-in for the engine's UserLastActivityIndex. */
public class UserLastActivityIndex {
}
