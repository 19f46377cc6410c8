package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Fileloader for loading and processing analysis profile configuration files from the filesystem.
 */
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	public static final String EXTENSION = "tsanalysisprofile";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, ServiceException {
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openAnalysisProfileIndex();
		try {
			// Migration failures while reading the profile surface as internal service errors so
			// the base loader can wrap them in an IOException.
			AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex, indexLayer.openGlobalStorageSystem());
		} catch (MigrationException e) {
			throw new InternalServiceException(e);
		}
	}

}
