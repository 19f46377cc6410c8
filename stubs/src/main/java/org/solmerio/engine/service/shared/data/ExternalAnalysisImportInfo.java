// Stand-in for the host engine's org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo (not part of this program): only the members this program calls.
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.index.shared.IndexFinding;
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

	/** The partition the data is stored in ({@code null} if not partition based). */
	@JsonProperty("partition")
	private @Nullable String partition;

	/** The uniform path of the report the data comes from ({@code null} if none). */
	@JsonProperty("reportUniformPath")
	private @Nullable String reportUniformPath;

	/** Creates the info for the element. */
	protected ExternalAnalysisImportInfo(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the element the data belongs to. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the partition the data is stored in ({@code null} if not partition based). */
	public @Nullable String getPartition() {
		return partition;
	}

	/** Sets the partition the data is stored in. */
	public void setPartition(@Nullable String partition) {
		this.partition = partition;
	}

	/** Returns the uniform path of the report the data comes from ({@code null} if none). */
	public @Nullable String getReportUniformPath() {
		return reportUniformPath;
	}

	/** Sets the uniform path of the report the data comes from. */
	public void setReportUniformPath(@Nullable String reportUniformPath) {
		this.reportUniformPath = reportUniformPath;
	}

	/** Returns the data. */
	public abstract T getData();

	/** Creates the result that is stored for the data, without adjusting it to the element's content. */
	public abstract ExternalAnalysisResult<?> createAnalysisResult();

	/**
	 * Creates the result that is stored for the data, adjusted to the given content of the element (by default the
	 * unadjusted result).
	 */
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory, IDependencyAdjuster.Factory dependencyAdjusterFactory)
			throws SolmeRioException {
		return createAnalysisResult();
	}

	/** Adjusts imported findings to the element they are stored for. */
	@FunctionalInterface
	public interface IFindingAdjuster {

		/** Returns the adjusted findings (findings that can't be placed are dropped). */
		List<IndexFinding> adjust(List<DetachedFinding> findings);

		/** Creates a finding adjuster for the imported content and the adjuster to the element's content. */
		@FunctionalInterface
		interface IFactory {

			/** Creates the adjuster. */
			IFindingAdjuster produce(String importedContent, LocationAdjuster locationAdjuster);
		}
	}

	/** Adjusts imported dependency info to the element it is stored for. */
	@FunctionalInterface
	public interface IDependencyAdjuster {

		/** Returns the adjusted dependency info. */
		ExternalDependencyInfo adjust(ExternalDependencyInfo dependencyInfo);

		/** Creates a dependency adjuster for the content of the element. */
		@FunctionalInterface
		interface Factory {

			/** Creates the adjuster. */
			IDependencyAdjuster produce(String content);
		}
	}
}
