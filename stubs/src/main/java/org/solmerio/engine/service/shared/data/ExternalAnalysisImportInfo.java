// Stand-in for the host engine's org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult;

/**
 * Data of one element (uniform path) uploaded from an external analysis, before it is stored as an
 * {@link ExternalAnalysisResult}.
 *
 * @param <T>
 *            the type of the data.
 */
public abstract class ExternalAnalysisImportInfo<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the element the data belongs to. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** Creates the info for the element. */
	protected ExternalAnalysisImportInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element the data belongs to. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the data. */
	public abstract T getData();

	/** Creates the result that is stored for the data. */
	public abstract ExternalAnalysisResult<T> createAnalysisResult();
}
