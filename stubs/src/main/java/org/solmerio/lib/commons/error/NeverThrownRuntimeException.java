// Stand-in for the host engine's org.solmerio.lib.commons.error.NeverThrownRuntimeException (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.error;

/** Exception type parameter for code that throws no checked exception. It is never thrown. */
public final class NeverThrownRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private NeverThrownRuntimeException() {
		// never created
	}
}
