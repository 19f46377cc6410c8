// Stand-in for the host engine's org.solmerio.engine.resource.text.filter.base.Deletion (not part of this program): only the members this program calls.
package org.solmerio.engine.resource.text.filter.base;

/** Stand-in for the engine's Deletion. */
public class Deletion {
}
