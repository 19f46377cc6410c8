// Stand-in for the host engine's org.solmerio.lib.commons.collections.UnmodifiableCollection (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

/** Stand-in for the engine's UnmodifiableCollection. */
public class UnmodifiableCollection<T> {
}
