// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoDestination (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** A connection to an SAP system. */
public interface JCoDestination {

	/** Confirms a committed unit, so the SAP system may forget it. */
	void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException;
}
