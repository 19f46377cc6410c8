// Stand-in for the host engine's eu.cqse.check.framework.core.phase.IExtractedValue (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.phase;

import java.io.Serializable;

/** A value a global extraction phase extracted from a file, with additional information. */
public interface IExtractedValue<T extends Serializable> {

	/** Returns the uniform path of the file the value was extracted from. */
	String getUniformPath();

	/** Returns the value. */
	String getValue();

	/** Returns the additional information. */
	T getAdditionalInformation();
}
