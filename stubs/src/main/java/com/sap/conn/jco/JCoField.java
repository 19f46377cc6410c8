// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoField (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** A parameter of an ABAP function. */
public interface JCoField {

	/** Returns the name of the parameter. */
	String getName();
}
