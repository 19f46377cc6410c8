// Stand-in for the host engine's org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

/**
 * The stored result of an external analysis for one element.
 *
 * @param <T>
 *            the type of the data.
 */
public abstract class ExternalAnalysisResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Returns the data. */
	public abstract T getData();
}
