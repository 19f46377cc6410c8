// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoUnitIdentifier (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** Identifies a unit of background functions. */
public interface JCoUnitIdentifier {

	/** The kinds of units. */
	enum Type {

		/** A queued unit, executed in the order of its queue. */
		TYPE_Q
	}

	/** Returns the id of the unit. */
	String getID();
}
