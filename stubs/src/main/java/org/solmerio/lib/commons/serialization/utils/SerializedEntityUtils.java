// Stand-in for the host engine's org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.utils;

/** Stand-in for the engine's SerializedEntityUtils. */
public class SerializedEntityUtils {
}
