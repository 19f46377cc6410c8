// Stand-in for the host engine's org.solmerio.lib.simulink.builder.SimulinkParameter (not part of this program): only the members this program calls.
package org.solmerio.lib.simulink.builder;

/** A Simulink.Parameter object: its value (as MATLAB text) and data type. */
public class SimulinkParameter extends SimulinkDataDictionaryEntryBase {

	private static final long serialVersionUID = 1L;

	/** The value, as MATLAB text. */
	public final String value;

	/** Constructor. */
	public SimulinkParameter(String value, String dataType) {
		super(dataType);
		this.value = value;
	}
}
