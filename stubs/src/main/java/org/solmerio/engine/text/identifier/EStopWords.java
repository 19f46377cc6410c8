// Stand-in for the host engine's org.solmerio.engine.text.identifier.EStopWords (not part of this program): only the members this program calls.
package org.solmerio.engine.text.identifier;

/** Stand-in for the engine's EStopWords. */
public enum EStopWords {
}
