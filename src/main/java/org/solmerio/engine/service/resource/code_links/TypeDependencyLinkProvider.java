/*
 * Turns the type dependencies recorded for one file into code links: each token that refers to
 * another type is mapped to a location naming a file that declares that type. registerLinks opens
 * the type index and the type-dependency index with the caller's history option. It then hands
 * each dependency map, keyed by type name, to mapTokensToLocations. Nothing is registered when the
 * dependency index is absent or holds no entry for the file.
 */
package org.solmerio.engine.service.resource.code_links;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ICodeLinkProvider;

/** Provides code links to source files for each type. */
public class TypeDependencyLinkProvider implements ICodeLinkProvider {

	@Override
	public void registerLinks(FormattedTokenElementInfo targetInfo, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Projects without a type-dependencies index get no links rather than a failure when the
		// indices below are opened.
		if (!projectStorageSystem.hasIndex("type-dependencies")) {
			return;
		}
		TypeIndex typeIndex = projectStorageSystem.openProjectIndex(TypeIndex.class, historyAccessOption);
		TypeDependencyIndex typeDependencyIndex = projectStorageSystem.openProjectIndex(TypeDependencyIndex.class,
				historyAccessOption);

		List<TypeDependencies> dependencies = typeDependencyIndex.getValue(targetInfo.getUniformPath());
		// A null value means no dependencies were recorded for this path, so no links are added.
		if (dependencies == null) {
			return;
		}
		for (TypeDependencies typeDependencies : dependencies) {
			Map<String, List<ElementLocation>> dependencyLocations = typeDependencies.getDependencyLocations();
			mapTokensToLocations(typeIndex, dependencyLocations, targetInfo);
		}
	}

	private static void mapTokensToLocations(TypeIndex typeIndex,
			Map<String, List<ElementLocation>> dependencyLocations, FormattedTokenElementInfo targetInfo)
			throws StorageException {
		for (Map.Entry<String, List<ElementLocation>> entry : dependencyLocations.entrySet()) {
			String type = entry.getKey();
			// The query takes a one-element list, so only the first result list matters; a type
			// with no known file is skipped.
			List<List<String>> fileList = typeIndex.getFilesForTypes(Collections.singletonList(type));
			if (fileList.get(0).isEmpty()) {
				continue;
			}
			List<ElementLocation> locations = entry.getValue();
			for (ElementLocation elementLocation : locations) {
				// When several files are found for the type, every token links to the first one.
				String uniformPath = fileList.get(0).get(0);

				// Only text regions carry an offset to key the token by; other location kinds are
				// ignored.
				if (elementLocation instanceof TextRegionLocation) {
					targetInfo.mapTokenToLocation(
							((TextRegionLocation) elementLocation).getRawStartOffset(),
							new ElementLocation(uniformPath));
				}
			}
		}
	}
}
