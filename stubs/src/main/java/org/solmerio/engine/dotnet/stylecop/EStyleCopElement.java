// Stand-in for the host engine's org.solmerio.engine.dotnet.stylecop.EStyleCopElement (not part of this program): only the members this program calls.
package org.solmerio.engine.dotnet.stylecop;

/** The elements of StyleCop violation reports. */
public enum EStyleCopElement {

	/** A violation. */
	Violation;
}
