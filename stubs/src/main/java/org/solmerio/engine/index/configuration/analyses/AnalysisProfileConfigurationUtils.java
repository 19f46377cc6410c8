// Stand-in for the host engine's org.solmerio.engine.index.configuration.analyses.AnalysisProfileConfigurationUtils (not part of this program): only the members this program calls.
package org.solmerio.engine.index.configuration.analyses;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.store.StorageException;

/** Reads the configuration of analysis profiles. */
public class AnalysisProfileConfigurationUtils {

	/** Returns the quality indicators configured in the analysis profile of the name (empty if there is none). */
	public static List<QualityIndicator> getConfiguredQualityIndicators(IndexLayer indexLayer, String profileName)
			throws StorageException {
		AnalysisProfile profile = indexLayer.openAnalysisProfileIndex().getValue(profileName);
		if (profile == null) {
			return Collections.emptyList();
		}
		return profile.getQualityIndicators();
	}
}
