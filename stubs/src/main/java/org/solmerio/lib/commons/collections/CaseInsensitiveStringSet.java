// Stand-in for the host engine's org.solmerio.lib.commons.collections.CaseInsensitiveStringSet (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.collections;

/** Stand-in for the engine's CaseInsensitiveStringSet. */
public class CaseInsensitiveStringSet {
}
