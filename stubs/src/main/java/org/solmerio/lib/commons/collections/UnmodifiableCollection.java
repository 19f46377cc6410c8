// Stand-in for the host engine's org.solmerio.lib.commons.collections.UnmodifiableCollection (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

/** A collection that cannot be changed (the unmodifiable lists and sets are such collections). */
public interface UnmodifiableCollection<T> extends java.util.Collection<T> {
}
