// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoBackgroundUnitAttributes (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** Attributes of a unit of background functions. */
public class JCoBackgroundUnitAttributes {
	// no attributes are set by this program
}
