// Stand-in for the vendor library SAP JCo's com.sap.conn.jco.JCoException (not served by any registry): only the members this program calls.
package com.sap.conn.jco;

/** A failure reported by SAP JCo. */
public class JCoException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Creates the exception with a message. */
	public JCoException(String message) {
		super(message);
	}
}
