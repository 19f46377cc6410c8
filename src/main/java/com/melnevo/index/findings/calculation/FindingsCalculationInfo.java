/*
 * Bundles the project ID, project storage system and index layer that findings calculation needs,
 * either passed in directly or read from a service info. The fields are final and exposed only
 * through getters.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/** Info class for calculating findings */
public class FindingsCalculationInfo {

	private final PublicProjectId projectId;
	/** The storage system the index is based on. */
	private final SchemaAwareStorageSystem projectStorageSystem;
	/** The index layer used for retrieving the index snapshots. */
	private final IndexLayer indexLayer;

	/**
	 * Reads the three values from the service info once, at construction time. Later changes to
	 * what the service info returns are therefore not seen by this object.
	 */
	public FindingsCalculationInfo(IMelnevoServiceInfo serviceInfo) {
		this(serviceInfo.getPrimaryPublicId(), serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
	}

	public FindingsCalculationInfo(PublicProjectId projectId, SchemaAwareStorageSystem projectStorageSystem,
			IndexLayer indexLayer) {
		this.projectId = projectId;
		this.projectStorageSystem = projectStorageSystem;
		this.indexLayer = indexLayer;
	}

	public PublicProjectId getProjectId() {
		return projectId;
	}

	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}
}
