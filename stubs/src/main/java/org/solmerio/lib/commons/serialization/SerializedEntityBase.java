// Stand-in for the host engine's org.solmerio.lib.commons.serialization.SerializedEntityBase (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.serialization;

/** Stand-in for the engine's SerializedEntityBase. */
public abstract class SerializedEntityBase {
}
