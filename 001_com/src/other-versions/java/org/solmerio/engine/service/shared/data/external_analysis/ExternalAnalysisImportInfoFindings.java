package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of {@link ExternalAnalysisImportInfo} for finding results.
 */
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * These names are used both on the fields and on the creator parameters, so they define the
	 * JSON keys for serialization and deserialization alike.
	 */
	private static final String FINDINGS_PROPERTY = "findings";

	private static final String CONTENT_PROPERTY = "content";

	private static final String DELETED_FINDINGS_PROPERTY = "deletedFindings";

	/** The imported {@link DetachedFinding}s. */
	@JsonProperty(FINDINGS_PROPERTY)
	private final List<DetachedFinding> findings;

	/** The original content of the file associated with the findings. */
	@JsonProperty(CONTENT_PROPERTY)
	@Nullable
	private final String content;

	/** The imported {@link DetachedFinding}s that were deleted. */
	@JsonProperty(DELETED_FINDINGS_PROPERTY)
	@Nullable
	private final List<DetachedFinding> deletedFindings;

	/**
	 * Uses no original content, so the adjusted result later falls back to the current file text.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		this(uniformPath, findings, Collections.emptyList());
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, List<DetachedFinding> deletedFindings) {
		this(uniformPath, findings, deletedFindings, null);
	}

	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, String content) {
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	/**
	 * Both lists are copied into new ArrayLists, so this instance owns mutable lists independent
	 * of the caller. A null findings list throws NullPointerException here; a null deletedFindings
	 * list is kept as null.
	 */
	@JsonCreator
	private ExternalAnalysisImportInfoFindings(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(FINDINGS_PROPERTY) List<DetachedFinding> findings,
			@JsonProperty(DELETED_FINDINGS_PROPERTY) List<DetachedFinding> deletedFindings,
			@JsonProperty(CONTENT_PROPERTY) String content) {
		super(uniformPath);
		this.findings = new ArrayList<>(findings);
		this.content = content;
		this.deletedFindings = deletedFindings == null ? null : new ArrayList<>(deletedFindings);
	}

	/**
	 * Replaces all findings with their adjusted counterpart.
	 */
	public synchronized void adjustFindings(LocationAdjuster adjuster) {
		// The snapshot lets the field list be cleared and refilled in place. Findings whose
		// location cannot be adjusted (null) are dropped, and kept findings are changed in place.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();

		for (DetachedFinding finding : copiedFindings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());
			if (newLocation != null) {
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}

	/**
	 * Removes all findings that do not match the given predicate for retaining an adjusted finding.
	 */
	public void retainMatching(Predicate<? super DetachedFinding> keepPredicate) {
		// The kept entries are copied before clearing so the same list instance is kept and only
		// its contents change.
		List<DetachedFinding> findingsToKeep = new ArrayList<>(CollectionUtils.filter(findings, keepPredicate));
		findings.clear();
		findings.addAll(findingsToKeep);
	}

	/** {@inheritDoc} */
	@Override
	public List<DetachedFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Adds the findings in the other object to this one.
	 */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Only the other object's findings are appended; its deleted findings and content are not
		// merged.
		findings.addAll(other.findings);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Always throws, since findings must be mapped onto the current text first.
		throw new UnsupportedOperationException("Findings always need to be adjusted before creating an analysis result. " +
				"Please call createAdjustedAnalysisResult instead.");
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(
			TokenElementInfo content,
			String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory,
			IDependencyAdjuster.Factory dependencyAdjusterFactory
	) throws SolmeRioException {
		// Null or empty stored content falls back to the current text, so locations are mapped
		// from that text onto itself.
		String importedContent = this.content;
		if (StringUtils.isEmpty(importedContent)) {
			importedContent = content.getText();
		}
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, content.getText(), uniformPath);
		IFindingAdjuster findingAdjuster = findingsAdjusterFactory.produce(importedContent, locationAdjuster);
		// Current and deleted findings go through the same adjuster, built on the same imported
		// content.
		return new ExternalAnalysisResultFindings(
				findingAdjuster.adjust(findings),
				findingAdjuster.adjust(Optional.ofNullable(deletedFindings).orElse(Collections.emptyList())));
	}

	/**
	 * Adds the specified {@link DetachedFinding} instance to this containing all results of a
	 * file.
	 */
	public void addFinding(DetachedFinding finding) {
		findings.add(finding);
	}
}
