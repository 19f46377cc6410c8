// Stand-in for the host engine's org.solmerio.engine.dotnet.stylecop.EStyleCopAttribute (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet.stylecop;

/** Stand-in for the engine's EStyleCopAttribute. */
public enum EStyleCopAttribute {
}
