// Stand-in for the host engine's org.solmerio.lib.commons.concurrent.ThreadUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.concurrent;

/** Stand-in for the engine's ThreadUtils. */
public class ThreadUtils {
}
