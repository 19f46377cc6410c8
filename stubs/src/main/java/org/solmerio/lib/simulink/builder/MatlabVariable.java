// Stand-in for the host engine's org.solmerio.lib.simulink.builder.MatlabVariable (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

/** A MATLAB variable of a data dictionary: its value (as MATLAB text) and data type. */
public class MatlabVariable extends SimulinkDataDictionaryEntryBase {

	private static final long serialVersionUID = 1L;

	/** The value, as MATLAB text. */
	public final String value;

	/** Constructor. */
	public MatlabVariable(String value, String dataType) {
		super(dataType);
		this.value = value;
	}
}
