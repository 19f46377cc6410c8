// Stand-in for the host engine's org.solmerio.lib.commons.error.ExceptionUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.error;

/** Stand-in for the engine's ExceptionUtils. */
public class ExceptionUtils {
}
