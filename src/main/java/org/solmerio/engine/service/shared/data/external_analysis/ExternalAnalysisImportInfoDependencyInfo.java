package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;

/**
 * Data container that can hold external dependencies from an external analysis
 * report import. This data is later used to create an
 * {@link ExternalAnalysisResultDependencyInfo}.
 */
public class ExternalAnalysisImportInfoDependencyInfo extends ExternalAnalysisImportInfo<ExternalDependencyInfo> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/** See {@link #dependencyInfo}. */
	private static final String DEPENDENCY_INFO_PROPERTY = "dependencyInfo";

	/**
	 * The dependencies from the import. The source locations of the
	 * dependencies are only relative to the file uniform path and need to be
	 * separately adjusted to the file content of the file a new
	 * {@link ExternalAnalysisResultDependencyInfo} is created.
	 */
	@JsonProperty(DEPENDENCY_INFO_PROPERTY)
	private final ExternalDependencyInfo dependencyInfo;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoDependencyInfo(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(DEPENDENCY_INFO_PROPERTY) ExternalDependencyInfo dependencyInfo) {
		// The uniform path is stored by the base class; the dependency info is kept as given,
		// without a copy or a null check.
		super(uniformPath);
		this.dependencyInfo = dependencyInfo;
	}

	@Override
	public ExternalDependencyInfo getData() {
		// Returns the stored instance itself, so changes by callers are visible in later results
		// built from this object.
		return dependencyInfo;
	}

	@Override
	public ExternalAnalysisResultDependencyInfo createAnalysisResult() {
		// Builds a result from the unadjusted dependencies, so their locations stay relative to
		// the imported file.
		return new ExternalAnalysisResultDependencyInfo(dependencyInfo);
	}

	/**
	 * Create external analysis result from this import info that is adjusted to
	 * the given file content (method assumes that content and uniformPath
	 * correspond).
	 */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory, IDependencyAdjuster.Factory dependencyAdjusterFactory)
			throws SolmeRioException {
		// The adjuster only sees the current text; the imported content is not kept here, so the
		// import is assumed to match that text.
		IDependencyAdjuster dependencyAdjuster = dependencyAdjusterFactory.produce(content.getText());
		// The adjusted info goes into a fresh result, and the stored dependencyInfo is passed to
		// the adjuster rather than replaced.
		return new ExternalAnalysisResultDependencyInfo(dependencyAdjuster.adjust(dependencyInfo));
	}

}
