// Stand-in for the host engine's org.solmerio.lib.commons.serialization.objects.SerializedObject (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization.objects;

/** Stand-in for the engine's SerializedObject. */
public class SerializedObject {
}
