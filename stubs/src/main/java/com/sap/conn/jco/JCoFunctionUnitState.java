// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoFunctionUnitState (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** The state of a unit of background functions in the SAP system. */
public enum JCoFunctionUnitState {

	/** The unit was committed and waits for or is in execution. */
	COMMITTED,

	/** The unit was executed. */
	EXECUTED,

	/** The execution of the unit failed. */
	ERROR,

	/** The SAP system does not know the unit. */
	NOT_FOUND
}
