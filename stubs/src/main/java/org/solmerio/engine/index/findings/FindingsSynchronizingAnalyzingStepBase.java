// Stand-in for the host engine's org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.findings;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of analysis steps that analyze the changed content and synchronize the findings they find into the
 * findings index: the findings of the analyzed (changed) paths are replaced, those of deleted paths removed.
 */
public abstract class FindingsSynchronizingAnalyzingStepBase extends AnalysisStepBase {

	/** The delta of the content. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** The content. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/** The uniform paths of the project, to resolve paths in reports. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	/** The findings schema. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected FindingsSchemaIndex findingsSchemaIndex;

	/** The findings. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The cache of the content, created on first use. */
	private TokenElementIndexCache contentIndexCache;

	/** Returns a cache of the content index. */
	protected TokenElementIndexCache getContentIndexCache() throws StorageException {
		if (contentIndexCache == null) {
			contentIndexCache = new TokenElementIndexCache(contentIndex, Collections.emptyList());
		}
		return contentIndexCache;
	}

	/** Returns the added or changed elements of the content delta whose language is one of the given ones. */
	protected List<TokenElementInfo> getTokenElementsToAnalyze(Set<ELanguage> languages) throws StorageException {
		List<String> paths = new ArrayList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			ELanguage language = ELanguage.fromPath(path);
			if (language != null && languages.contains(language)) {
				paths.add(path);
			}
		}
		List<TokenElementInfo> elements = new ArrayList<>();
		for (TokenElementInfo element : getContentIndexCache().getValues(paths)) {
			if (element != null) {
				elements.add(element);
			}
		}
		return elements;
	}

	/**
	 * Returns the findings of the paths that exist in the content and whose type the findings schema enables (all if
	 * there is no schema); text region locations given by lines only (negative offsets) get the offsets of their lines.
	 */
	protected PairList<String, ArrayList<IndexFinding>> filterFindingsAndFillOffsets(
			ListMap<String, IndexFinding> findings) throws StorageException {
		FindingsSchema schema = findingsSchemaIndex.getFindingsSchema();
		List<String> paths = new ArrayList<>(findings.getKeys());
		List<TokenElementInfo> elements = getContentIndexCache().getValues(paths);
		PairList<String, ArrayList<IndexFinding>> result = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo element = elements.get(i);
			if (element == null) {
				continue;
			}
			LineOffsetConverter lines = new LineOffsetConverter(element.getText());
			ArrayList<IndexFinding> kept = new ArrayList<>();
			for (IndexFinding finding : findings.getCollection(paths.get(i))) {
				if (schema != null && !schema.isEnabled(finding.getTypeId())) {
					continue;
				}
				if (finding.getLocation() instanceof TextRegionLocation) {
					TextRegionLocation region = (TextRegionLocation) finding.getLocation();
					if (region.getRawStartOffset() < 0 && lines.isValidLine(region.getRawStartLine())
							&& lines.isValidLine(region.getRawEndLine())) {
						int endOffset = lines.isValidLine(region.getRawEndLine() + 1)
								? lines.getOffset(region.getRawEndLine() + 1) - 1
								: element.getText().length() - 1;
						finding.setLocation(new TextRegionLocation(region.getUniformPath(),
								lines.getOffset(region.getRawStartLine()), Math.max(endOffset, 0),
								region.getRawStartLine(), region.getRawEndLine()));
					}
				}
				kept.add(finding);
			}
			result.add(paths.get(i), kept);
		}
		return result;
	}

	/**
	 * Stores the findings in the partition: the findings of each path of the content delta's added or changed keys and
	 * of each path with findings replace the stored ones (no findings: none); the findings of deleted paths are removed.
	 * Returns how many findings of each type were dropped because the findings schema does not know their type.
	 */
	protected CounterSet<String> synchronizeFindings(ListMap<String, IndexFinding> findings, String partition)
			throws StorageException {
		Set<String> paths = new LinkedHashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		paths.addAll(findings.getKeys());
		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		for (String path : paths) {
			findingsByPath.add(path, new ArrayList<>(findings.getCollectionOrEmpty(path)));
		}
		CounterSet<String> dropped = findingsIndex.setFindings(partition, findingsByPath,
				findingsSchemaIndex.getFindingsSchema());
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		if (!deletedPaths.isEmpty()) {
			findingsIndex.removeFindings(partition, deletedPaths);
		}
		return dropped;
	}
}
