/*
 * Holds the requirements imported for one uniform path, which Jackson rebuilds from the
 * "uniformPath" and "requirements" properties. The list is read back through an unmodifiable view,
 * or handed on unchanged to a requirements analysis result, with no location adjustment.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.Requirement;

import java.util.List;

import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Implementation of {@link ExternalAnalysisImportInfo} for requirement results.
 */
public class ExternalAnalysisImportInfoRequirements extends ExternalAnalysisImportInfo<List<Requirement>> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	private static final String REQUIREMENTS_PROPERTY = "requirements";

	/** The imported requirements. */
	@JsonProperty(REQUIREMENTS_PROPERTY)
	private final List<Requirement> requirements;

	@JsonCreator
	public ExternalAnalysisImportInfoRequirements(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(REQUIREMENTS_PROPERTY) List<Requirement> requirements) {
		super(uniformPath);
		// The caller's list is stored by reference, not copied, so later changes to it show up in
		// getData and in any result.
		this.requirements = requirements;
	}

	/** {@inheritDoc} */
	@Override
	public List<Requirement> getData() {
		return CollectionUtils.asUnmodifiable(requirements);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultRequirements createAnalysisResult() {
		// Each call builds a new result sharing this same list.
		return new ExternalAnalysisResultRequirements(requirements);
	}
}
