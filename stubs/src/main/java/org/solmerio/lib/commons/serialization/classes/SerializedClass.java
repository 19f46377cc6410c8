// Stand-in for the host engine's org.solmerio.lib.commons.serialization.classes.SerializedClass (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.classes;

/** Stand-in for the engine's SerializedClass. */
public class SerializedClass {
}
