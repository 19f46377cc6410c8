package com.melnevo.index.simulink.tracing;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maps locations given by the qualified name of a Simulink block to the model file that defines the block (with the
 * help of the block ids in {@link SimulinkModelInfoIndex}).
 */
public class SimulinkSourceFileMapper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the location of the block in the model that defines it. The location is kept if its own model knows
	 * the block, or if no model or several models define it.
	 */
	public static ElementLocation correctSimulinkLocation(QualifiedNameLocation location,
			SimulinkModelInfoIndex simulinkModelInfoIndex) {
		List<String> uniformPaths;
		try {
			// The qualified name is used as the block id for the lookup.
			uniformPaths = simulinkModelInfoIndex.getUniformPathsForBlockId(location.getQualifiedName());
		} catch (StorageException e) {
			LOGGER.warn("Cannot look up the model of block " + location.getQualifiedName(), e);
			// A storage error keeps the given location, so the caller always gets a location.
			return location;
		}
		// Exactly one other model moves the location; e.g. the paths [b.slx] for a location in
		// a.slx give the block in b.slx.
		if (uniformPaths.size() != 1 || uniformPaths.contains(location.getUniformPath())) {
			return location;
		}
		return new QualifiedNameLocation(location.getQualifiedName(), uniformPaths.get(0));
	}
}
