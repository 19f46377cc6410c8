// Stand-in for the host engine's org.solmerio.engine.abap.jco.JcoUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.abap.jco;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnitState;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Access to SAP systems via JCo. The SAP JCo runtime is not part of this installation, so destinations, functions and
 * unit states can not be obtained and each call fails.
 */
public class JcoUtils {

	/** The message of the failures. */
	private static final String NOT_AVAILABLE = "The SAP JCo runtime is not available in this installation";

	/** Returns the destination of the name. */
	public static JCoDestination getJcoDestination(String destinationName) throws SolmeRioException {
		throw new SolmeRioException(NOT_AVAILABLE + " (destination " + destinationName + ")");
	}

	/** Returns the function of the name in the destination's SAP system. */
	public static JCoFunction getJcoFunction(JCoDestination destination, String functionName)
			throws SolmeRioException {
		throw new SolmeRioException(NOT_AVAILABLE + " (function " + functionName + ")");
	}

	/** Returns the state of the background unit with the id in the destination's SAP system. */
	public static JCoFunctionUnitState getBackgroundRfcStateForUnitId(JCoDestination destination, String unitId)
			throws JCoException {
		throw new JCoException(NOT_AVAILABLE + " (unit " + unitId + ")");
	}
}
