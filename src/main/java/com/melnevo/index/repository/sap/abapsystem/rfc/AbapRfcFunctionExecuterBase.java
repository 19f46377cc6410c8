package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class for abap rfc functions that takes care of most basic functionality
 * like executing an ABAP function and setting the relevant JCo properties.
 */
public abstract class AbapRfcFunctionExecuterBase {

	protected final AbapSystemDescription abapSystemDescription;
	private final GlobalSapSystemConnectionOption globalSapOption;
	/**
	 * Holds the function of the most recent execute call; it stays null until one of the execute
	 * methods has fetched it, so the export readers and import setters must not be used before
	 * that.
	 */
	private JCoFunction function;
	private final String functionName;
	protected final String connectionName;

	protected AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	/**
	 * Retrieves a JCo destination from the JCo library using the
	 * {@link #connectionName} property.
	 * 
	 * @throws SapSystemCommunicationException
	 *             if destination cannot be retrieved.
	 */
	public JCoDestination getDestination() throws SapSystemCommunicationException {
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			throw new SapSystemCommunicationException("SAP JCo library not loaded.");
		}
		// Properties are pushed into the shared provider on every call, so edits to the system
		// description take effect on the next destination lookup.
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName,
				abapSystemDescription, globalSapOption);
		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			throw new SapSystemCommunicationException("Could not access SAP JCo connection " + connectionName);
		}
	}

	/** Executes {@link #functionName} on the ABAP server and blocks until a result is returned. */
	public void executeRfcFunction() throws SapSystemCommunicationException {
		JCoDestination destination = getDestination();
		try {
			// A fresh function object is fetched on every call, so export values from an earlier
			// execution are replaced and not accumulated.
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new SapSystemCommunicationException("Error when accessing RFC function", e);
		}

		try {
			// Subclasses set their parameters here, after the function exists and before it runs;
			// setting them earlier would hit a null function.
			setImportParameters();
		} catch (SolmeRioException e) {
			throw new SapSystemCommunicationException(
					"Error while initializing parameters for RFC function call " + function.getName(), e);
		}

		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new SapSystemCommunicationException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/**
	 * Executes {@link #functionName} on the ABAP server and returns the job
	 * identifier.
	 */
	public String executeBackgroundRfcFunctiond(String queueName) throws SapSystemCommunicationException {
		JCoDestination destination = getDestination();
		try {
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new SapSystemCommunicationException("Error when accessing RFC function", e);
		}

		try {
			setImportParameters();
		} catch (SolmeRioException e) {
			throw new SapSystemCommunicationException(
					"Error while initializing parameters for RFC function call " + function.getName(), e);
		}

		try {
			// The function is wrapped in a queued background unit instead of being executed
			// directly, so this call returns once the unit is committed rather than when the ABAP
			// work finishes.
			JCoFunctionUnit functionUnit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
			functionUnit.addFunction(function);
			functionUnit.addQueueName(queueName);
			// The identifier is read before commit so the same value is used for the confirmation
			// and is returned to the caller for later state queries.
			String unitIdentifier = functionUnit.getIdentifier().getID();
			functionUnit.commit(destination);
			// The unit is confirmed as a queued unit right after commit, using the identifier
			// captured above.
			destination.confirmFunctionUnit(JCo.createUnitIdentifier(unitIdentifier, JCoUnitIdentifier.Type.TYPE_Q));
			return unitIdentifier;
		} catch (JCoException e) {
			throw new SapSystemCommunicationException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	/**
	 * Reads a byte array export parameter with the given name from the
	 * last-executed function call.
	 */
	public byte[] getByteArrayExportParameter(String parameterName) {
		return function.getExportParameterList().getByteArray(parameterName);
	}

	/**
	 * Reads a boolean export parameter with the given name from the
	 * last-executed function call.
	 */
	public boolean getBooleanExportParameter(String parameterName) {
		// ABAP has no boolean type; the flag arrives as a single character and is converted here.
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	/**
	 * Reads a string export parameter with the given name from the last-executed
	 * function call.
	 */
	public String getStringExportParameter(String parameterName) {
		return function.getExportParameterList().getString(parameterName);
	}

	/**
	 * Reads an integer export parameter with the given name from the
	 * last-executed function call.
	 */
	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	/** Sets the import parameters for {@link #function}. */
	protected abstract void setImportParameters() throws SolmeRioException;

	/**
	 * Sets a string import parameter for {@link #function}.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @param value
	 *            String value, can be null.
	 */
	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	/**
	 * Sets a byte array import parameter for {@link #function}.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @param value
	 *            byte array value, can be null.
	 */
	protected void setImportParameter(String name, byte[] value) {
		function.getImportParameterList().setValue(name, value);
	}

	/**
	 * Sets a boolean import parameter for {@link #function}.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @param value
	 *            boolean value.
	 */
	protected void setImportParameter(String name, boolean value) {
		// Converted to the ABAP character flag form, the counterpart of the conversion in
		// getBooleanExportParameter.
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	/**
	 * Set an import parameter if the ABAP RFC function module has one with the
	 * given name. Otherwise, does nothing.
	 */
	protected void setImportParameterIfAvailable(String name, boolean value) {
		// Lets one caller work against function modules whose signature lacks this parameter,
		// without a JCo error on an unknown name.
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/**
	 * Set an import parameter if the ABAP RFC function module has one with the
	 * given name. Otherwise, does nothing.
	 */
	protected void setImportParameterIfAvailable(String name, String value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/** @return whether an import parameter with the given name exists. */
	private boolean hasImportParameter(String name) {
		// Linear scan over the import parameter list; names are compared exactly and
		// case-sensitively.
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
