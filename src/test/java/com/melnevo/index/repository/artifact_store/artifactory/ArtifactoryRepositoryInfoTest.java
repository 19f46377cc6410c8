package com.melnevo.index.repository.artifact_store.artifactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.repository.artifact_store.ArtifactStoreFilesRetrieverUtils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;

/** Reads the patterns of an Artifactory connector's options. */
class ArtifactoryRepositoryInfoTest {

	/** Patterns separated by a comma and a space are read without the space. */
	@Test
	void patternsAfterCommaAndSpaceHaveNoLeadingSpace() {
		ArtifactoryRepositoryInfo info = ArtifactStoreFilesRetrieverUtils.createArtifactoryRepositoryInfo(
				new ConnectorConfiguration("Artifactory", Map.of("Repository", "repo", "Name Search Pattern",
						"*.zip, *.jar", "Path Search Pattern", "a, b", "Zip Exclude Pattern", "x.txt, y.txt")));
		assertEquals(List.of("*.zip", "*.jar", "a", "b", "x.txt", "y.txt"), List.of(info.getNameSearchPatterns(),
				info.getPathSearchPatterns(), info.getExcludePatterns()).stream().flatMap(List::stream).toList());
	}
}
