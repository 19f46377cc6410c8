package org.solmerio.engine.service.shared.data.external_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Data container that can hold findings from an external analysis report import.
 * This data is later used to create an {@link ExternalAnalysisResultFindings}.
 */
public class ExternalAnalysisImportInfoFindings extends ExternalAnalysisImportInfo<List<DetachedFinding>> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/** See {@link #findings}. */
	private static final String FINDINGS_PROPERTY = "findings";

	/** See {@link #content}. */
	private static final String CONTENT_PROPERTY = "content";

	/** See {@link #deletedFindings}. */
	private static final String DELETED_FINDINGS_PROPERTY = "deletedFindings";

	/**
	 * The findings from the import. The source locations of the findings are
	 * only relative to the file uniform path and need to be separately adjusted
	 * to the file content of the file a new {@link ExternalAnalysisResultFindings} is created.
	 */
	@JsonProperty(FINDINGS_PROPERTY)
	private final List<DetachedFinding> findings;

	/** Optional string containing the file content to which the findings refer. */
	@JsonProperty(CONTENT_PROPERTY)
	private final @Nullable String content;

	/** Optional findings that have been declared to be deleted. */
	@JsonProperty(DELETED_FINDINGS_PROPERTY)
	private final @Nullable List<DetachedFinding> deletedFindings;

	/**
	 * Creates a new import info object without content. If this info object is used to
	 * adjust findings, the content passed to the adjustment is used instead.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings) {
		// Delegates with an empty deleted list, so deletedFindings is non-null on this path; only
		// deserialization can leave it null.
		this(uniformPath, findings, Collections.emptyList());
	}

	/** Creates a new import info object without content. */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings,
			List<DetachedFinding> deletedFindings) {
		// A null content makes createAdjustedAnalysisResult fall back to the target file's text.
		this(uniformPath, findings, deletedFindings, null);
	}

	/**
	 * Creates a new import info object with content. If this info object is used
	 * to adjust findings, this content is used as the original content.
	 */
	public ExternalAnalysisImportInfoFindings(String uniformPath, List<DetachedFinding> findings, String content) {
		// Content given here becomes the original text that findings are mapped from.
		this(uniformPath, findings, Collections.emptyList(), content);
	}

	/** Main constructor */
	@JsonCreator
	private ExternalAnalysisImportInfoFindings(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(FINDINGS_PROPERTY) List<DetachedFinding> findings,
			@JsonProperty(DELETED_FINDINGS_PROPERTY) List<DetachedFinding> deletedFindings,
			@JsonProperty(CONTENT_PROPERTY) String content) {
		super(uniformPath);
		// Copied into a mutable list because adjustFindings, retainMatching, mergeFindings and
		// addFinding all change it in place; a null list throws here.
		this.findings = new ArrayList<>(findings);
		this.content = content;
		// Null is kept rather than turned into an empty list, and createAdjustedAnalysisResult
		// handles that case.
		this.deletedFindings = deletedFindings == null ? null : new ArrayList<>(deletedFindings);
	}
	
	/** Adjusts all findings and drops findings that are located on invalid lines. */
	public synchronized void adjustFindings(LocationAdjuster adjuster) {
		// Iterates over a copy because findings is cleared and refilled in the same loop.
		List<DetachedFinding> copiedFindings = new ArrayList<>(findings);
		findings.clear();

		for (DetachedFinding finding : copiedFindings) {
			// The cast assumes every finding has an ElementLocation; any other location type
			// throws ClassCastException.
			ElementLocation newLocation = adjuster.adjustLocation((ElementLocation) finding.getLocation());
			// A null location means the finding lies on lines that no longer exist, so it is
			// dropped, not kept unadjusted.
			if (newLocation != null) {
				// The finding object itself is changed, so any other holder of the same finding
				// sees the new location.
				finding.setLocation(newLocation);
				findings.add(finding);
			}
		}
	}
	
	/**
	 * Removes all findings that do not match the given predicate.
	 */
	public void retainMatching(Predicate<? super DetachedFinding> keepPredicate) {
		// Filters into a new list before clearing, since the filter reads the list that is about
		// to be emptied.
		List<DetachedFinding> findingsToKeep = new ArrayList<>(CollectionUtils.filter(findings, keepPredicate));
		findings.clear();
		findings.addAll(findingsToKeep);
	}

	@Override
	public List<DetachedFinding> getData() {
		// Read-only view of the live list, so later adjustments still show through it.
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Merges the findings from this import info with the findings from another import info. */
	public void mergeFindings(ExternalAnalysisImportInfoFindings other) {
		// Appends without removing duplicates and leaves the other's content and deleted findings
		// out of the merge.
		findings.addAll(other.findings);
	}

	/**
	 * Creating an {@link ExternalAnalysisResultFindings} that is <b>not</b>
	 * adjusted to the file content is not supported, so this method always
	 * throws. Findings always need to be adjusted to the file first.
	 */
	@Override
	public ExternalAnalysisResultFindings createAnalysisResult() {
		// Throws every time; only createAdjustedAnalysisResult can turn these findings into a
		// result.
		throw new UnsupportedOperationException("Findings always need to be adjusted "
				+ "before creating an analysis result. Please call createAdjustedAnalysisResult instead.");
	}

	/**
	 * Create an {@link ExternalAnalysisResultFindings} from this import info
	 * that is adjusted to the given content (method assumes
	 * that content and uniformPath correspond).
	 */
	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(BasicTokenElementInfo content, String uniformPath,
			IFindingAdjuster.IFactory findingsAdjusterFactory, IDependencyAdjuster.Factory dependencyAdjusterFactory) throws SolmeRioException {
		String importedContent = this.content;
		// An empty string counts as missing too, so the mapping becomes identity from the current
		// text to itself.
		if(StringUtils.isEmpty(importedContent)) {
			importedContent = content.getText();
		}
		
		// Maps locations from the imported text to the current text of the file at uniformPath.
		LocationAdjuster locationAdjuster = new LocationAdjuster(importedContent, content.getText(), uniformPath);
		IFindingAdjuster findingAdjuster = findingsAdjusterFactory.produce(importedContent, locationAdjuster);

		// Both the kept and the deleted findings pass through the same adjuster, so both refer to
		// the current content.
		return new ExternalAnalysisResultFindings(
				findingAdjuster.adjust(findings),
				findingAdjuster.adjust(Optional.ofNullable(deletedFindings)
						.orElse(Collections.emptyList())
				)
		);
	}

	/** Adds a finding to the internal findings list. */
	public void addFinding(DetachedFinding finding) {
		findings.add(finding);
	}
}
