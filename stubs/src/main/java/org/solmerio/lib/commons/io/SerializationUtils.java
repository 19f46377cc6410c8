// Stand-in for the host engine's org.solmerio.lib.commons.io.SerializationUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.io;

/** Stand-in for the engine's SerializationUtils. */
public class SerializationUtils {
}
