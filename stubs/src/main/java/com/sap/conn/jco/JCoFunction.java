// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoFunction (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** An ABAP function (module) with its parameters. */
public interface JCoFunction {

	/** Returns the name of the function. */
	String getName();

	/** Returns the import parameters. */
	JCoParameterList getImportParameterList();

	/** Returns the export parameters, filled by {@link #execute(JCoDestination)}. */
	JCoParameterList getExportParameterList();

	/** Executes the function in the SAP system of the destination. */
	void execute(JCoDestination destination) throws JCoException;
}
