// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoFunctionUnit (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** A unit of functions executed in the background of the SAP system. */
public interface JCoFunctionUnit {

	/** Adds a function to the unit. */
	void addFunction(JCoFunction function);

	/** Adds the name of a queue the unit is executed in. */
	void addQueueName(String queueName);

	/** Returns the identifier of the unit. */
	JCoUnitIdentifier getIdentifier();

	/** Hands the unit to the SAP system of the destination. */
	void commit(JCoDestination destination) throws JCoException;
}
