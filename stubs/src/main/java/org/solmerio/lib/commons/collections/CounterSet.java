// Stand-in for the host engine's org.solmerio.lib.commons.collections.CounterSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

/** Stand-in for the engine's CounterSet. */
public class CounterSet<T> {
}
