// Stand-in for the host engine's org.solmerio.engine.abap.EAbapObjectType (not part of this program): only the members this program calls.
package org.solmerio.engine.abap;

/** The types (as in the SAP object directory) of the ABAP objects that have source code. */
public enum EAbapObjectType {

	/** A class. */
	CLAS,

	/** An interface. */
	INTF,

	/** A program or include. */
	PROG,

	/** A function group. */
	FUGR
}
