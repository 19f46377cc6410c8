/*
 * Captures a project's file contents in compact form: each entry of the project's "content" token
 * element index keeps its key, and its text is reduced to a 128-bit MurmurHash3 hex string.
 * Comparing two snapshots then only needs equal hash strings instead of full texts. The index is
 * opened with the contributor's history access option.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Contributor for {@link FilePathsComparisonContribution} instances.
 */
public class FilePathsComparisonContributor extends ProjectComparisonContributorBase {

	public FilePathsComparisonContributor(IndexLayer indexLayer, InternalProjectId internalProjectId,
			PublicProjectId publicProjectId, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed, internalProjectId, publicProjectId);
	}

	/** Creates the file paths comparison input. */
	@Override
	public FilePathsComparisonContribution createComparisonInput() throws StorageException {
		TokenElementIndex contentIndex = getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", getHistoryAccessOption());
		PairList<String, TokenElementInfo> contentEntries = contentIndex.getAllEntries();
		return new FilePathsComparisonContribution("File Contents", publicProjectId.toString(),
				hashEntries(contentEntries));
	}

	/**
	 * mapSecond keeps each key and replaces only the value with its hash, and toMap turns the
	 * pairs into the map the contribution stores.
	 */
	private static Map<String, String> hashEntries(PairList<String, TokenElementInfo> contentEntries) {
		return contentEntries.mapSecond(FilePathsComparisonContributor::hashContent).toMap();
	}

	/**
	 * The hash depends only on the UTF-8 bytes of the text, so identical file text on two
	 * instances gives identical strings; a new hasher per call keeps each entry's hash independent
	 * of the others.
	 */
	private static String hashContent(TokenElementInfo tokenInfo) {
		return Hashing.murmur3_128().newHasher().putString(tokenInfo.getText(), Charsets.UTF_8).hash().toString();
	}
}
