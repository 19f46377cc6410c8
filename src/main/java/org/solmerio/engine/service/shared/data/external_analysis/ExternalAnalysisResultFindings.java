package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IndexFinding;

/**
 * An {@link ExternalAnalysisResultFindings} from an external analysis report
 * import. Contains the imported findings and the findings that should be
 * deleted.
 */
public class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * The findings from the import. The source locations of the findings are
	 * only relative to the file uniform path and need to be separately adjusted
	 * to the file content.
	 */
	private final List<IndexFinding> findings;

	/** A list of findings which should be deleted upon index storing. */
	private final @Nullable List<IndexFinding> deletedFindings;

	/** Constructor. */
	public ExternalAnalysisResultFindings(List<IndexFinding> findings) {
		this(findings, Collections.emptyList());
	}

	/** Constructs a new result from findings that should be added/updated and findings that should be deleted. */
	public ExternalAnalysisResultFindings(List<IndexFinding> findings, List<IndexFinding> deletedFindings) {
		// Copies both lists so sorting does not reorder the caller's lists; null inputs throw.
		this.findings = new ArrayList<>(findings);
		this.deletedFindings = new ArrayList<>(deletedFindings);
		// The stable order keeps results comparable across imports, whatever order the adjuster
		// produced.
		this.findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		this.deletedFindings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
	}

	@Override
	public List<IndexFinding> getData() {
		return findings;
	}

	public List<IndexFinding> getDeletedFindings() {
		// Both constructors always set a list, so this check only matters for instances built by
		// other means.
		if (deletedFindings == null) {
			return Collections.emptyList();
		}
		// Returns the internal mutable list, like getData.
		return deletedFindings;
	}

}
