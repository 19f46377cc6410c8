package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Fileloader for loading and processing analysis profile configuration files from the filesystem.
 */
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	public static final String EXTENSION = "tsanalysisprofile";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException {
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openAnalysisProfileIndex();
		// Migration failures while reading the profile are wrapped in an IOException by the base loader.
		AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex, indexLayer.openGlobalStorageSystem());
	}

}
