// Stand-in for the host engine's org.solmerio.lib.commons.system.SystemUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.system;

/** Stand-in for the engine's SystemUtils. */
public class SystemUtils {
}
