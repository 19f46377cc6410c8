package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of {@link ExternalAnalysisResult} for requirement results.
 */
public class ExternalAnalysisResultRequirements extends ExternalAnalysisResult<List<Requirement>> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The requirements of this result. */
	private final List<Requirement> requirements;

	/**
	 * Stores the reference without copying. getData wraps it read-only, but changes made through
	 * the original list stay visible.
	 */
	public ExternalAnalysisResultRequirements(List<Requirement> requirements) {
		this.requirements = requirements;
	}

	/** {@inheritDoc} */
	@Override
	public List<Requirement> getData() {
		return CollectionUtils.asUnmodifiable(requirements);
	}

}
