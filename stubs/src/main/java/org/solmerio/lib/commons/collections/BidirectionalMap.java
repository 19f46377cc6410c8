// Stand-in for the host engine's org.solmerio.lib.commons.collections.BidirectionalMap (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

/** Stand-in for the engine's BidirectionalMap. */
public class BidirectionalMap<T, U> {
}
