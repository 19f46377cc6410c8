// Stand-in for the host engine's eu.cqse.check.util.SimulinkCheckUtils (not part of this program): only the members this program calls.
package eu.cqse.check.util;

import java.io.IOException;

import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Helpers for checks on Simulink models. */
public class SimulinkCheckUtils {

	/**
	 * Reads the model file (without the models it references). The Simulink model reader is not part of this
	 * stand-in, so reading always fails.
	 */
	public static SimulinkModel parseModelFromByteArrayWithoutRelatedModels(String uniformPath, byte[] content)
			throws IOException, SimulinkModelBuildingException {
		throw new SimulinkModelBuildingException("No Simulink model reader is available to read " + uniformPath);
	}
}
