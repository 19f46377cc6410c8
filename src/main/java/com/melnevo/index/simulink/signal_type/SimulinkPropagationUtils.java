package com.melnevo.index.simulink.signal_type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

public class SimulinkPropagationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Resolves an internal source block reference that looks like "lib/Subsystem/Inner subsystem/Switch" (lowest
	 * level block is "Switch"). The first part is skipped; falls back to the model itself if the block is not found.
	 */
	public static @NonNull SimulinkBlock extractReferencedBlock(@NonNull SimulinkModel model,
			@Nullable String sourceBlock) {
		if (sourceBlock == null) {
			return model;
		}
		// The part before the first slash is never matched against a block; lookup starts at the
		// model, so "lib/A/B" resolves A and then B beneath it.
		String[] sourceBlockParts = sourceBlock.split("/");
		// A reference without a slash, or one that is empty, names no inner block, so the model
		// itself is returned.
		if (sourceBlockParts.length <= 1) {
			LOGGER.error("Invalid source block detected (should have at least two parts separated by '/'): "
					+ sourceBlock);
			return model;
		}

		SimulinkBlock parentBlock = model;
		for (int i = 1; i < sourceBlockParts.length; i++) {
			parentBlock = parentBlock.getSubBlock(sourceBlockParts[i]);
			// If any step of the path is missing, the whole model is returned rather than the last
			// block that was found.
			if (parentBlock == null) {
				LOGGER.error("Block with ID " + sourceBlock + " not found in library " + model.getUniformPath()
						+ ". Assuming library root to be referenced.");
				return model;
			}
		}

		return parentBlock;
	}
}
