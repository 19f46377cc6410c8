package com.melnevo.index.simulink.signal_type.dimensions;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkMatrix;
import org.solmerio.lib.simulink.model.SimulinkMatrixFactory;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Determines the dimensions of a source block in several steps:
 * <p>
 * 1. Check whether dimensions can be deduced from constant assignments. <br/>
 * 2. Check whether port dimension is set to some specific value and use it if
 * it is not inherit ("-1").
 * <p>
 * Source blocks are blocks which have no input ports, e.g., Constant, and
 * outport blocks.
 * <p>
 * When calling
 * {@link SimulinkResolveDimensionsOfSourceBlocks#resolveDimensionality(SimulinkModel)},
 * the dimensions of these blocks are passed to the dimension updater.
 */
class SimulinkResolveDimensionsOfSourceBlocks {

	private final SimulinkDimensionUpdater updater;

	SimulinkResolveDimensionsOfSourceBlocks(SimulinkDimensionUpdater dimensionUpdater) {

		this.updater = dimensionUpdater;
	}

	/**
	 * Resolves dimension of all source blocks
	 */
	void resolveDimensionality(SimulinkModel model) {
		// Blocks whose PortDimensions is "-1" inherit their dimension and are left to the
		// input-based resolver.
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true).stream()
				.filter(SimulinkResolveDimensionsOfSourceBlocks::isSourceBlockWithoutInheritance)
				.collect(Collectors.toList());

		for (SimulinkBlock block : blocks) {
			resolveDimensionality(block);
		}
	}

	/**
	 * Resolves all parameters of a Simulink block to determine a dimension for the
	 * output at the port of the signal.
	 */
	private void resolveDimensionality(SimulinkBlock block) {
		Set<String> constantValues = getConstantValues(block);
		// With the flag on, an Nx1 or 1xN constant becomes a plain vector of length N rather than
		// a matrix.
		boolean vectorAs1D = interpretVectorParamsAs1D(block);

		Optional<SimulinkMatrix> matrix = SimulinkDimensionUtils.getLargestMatrixFromConstantValues(constantValues,
				vectorAs1D);

		// Dimensions taken from constant values take priority over the declared PortDimensions
		// parameter.
		if (matrix.isPresent()) {
			updater.updateDimension(block, matrix.get());
			return;
		}

		Optional<String> portDimension = getPortDimension(block);
		portDimension.ifPresent(s -> updater.updateDimension(block, SimulinkMatrixFactory.createMatrixFromDimensions(s)));
	}

	/**
	 * Returns only source types without dimension inheritance
	 */
	private static boolean isSourceBlockWithoutInheritance(SimulinkBlock block) {
		// Outports are included even though they have inputs. They are selected only when
		// PortDimensions is not "-1", so an explicit setting fixes their dimension.
		return (block.getInPorts().isEmpty() || SimulinkUtils.isOutport(block))
				&& !"-1".equals(block.getParameter("PortDimensions"));
	}

	/**
	 * If this parameter is set to "on", simulink interprets Nx1 dimensions as N.
	 */
	private static boolean interpretVectorParamsAs1D(SimulinkBlock block) {
		return "on".equals(block.getParameter("VectorParams1D"));
	}

	/**
	 * Returns all assigned values for certain types of source blocks. E.g., parameter "Value" for constants.
	 */
	private static Set<String> getConstantValues(SimulinkBlock block) {
		// A set is used because duplicate values give the same dimension. The largest matrix among
		// the values is taken, so the order of the values does not matter.
		Set<String> values = new HashSet<>();

		// parameter most often used for random sources
		values.add(block.getParameter("Seed"));

		if (block.isOfSourceType("Band-Limited White Noise.")) {
			values.add(block.getParameter("Cov"));
		} else if (block.isOfSourceType("chirp")) {
			values.add(block.getParameter("f1"));
			values.add(block.getParameter("f2"));
			values.add(block.getParameter("T"));
		} else if (block.isOfType("Constant") || block.isOfSourceType("Enumerated Constant")) {
			values.add(block.getParameter("Value"));
		} else if (block.isOfType("DiscretePulseGenerator") || block.isOfType("SignalGenerator") || block.isOfType("Sin")) {
			values.add(block.getParameter("Amplitude"));
		} else if (block.isOfType("Step")) {
			values.add(block.getParameter("Before"));
			values.add(block.getParameter("After"));
		} else if (block.isOfSourceType("Ramp")) {
			values.add(block.getParameter("slope"));
			values.add(block.getParameter("start"));
			values.add(block.getParameter("InitialOutput"));
		}

		// Missing or empty parameters are dropped so that they never count as candidate
		// dimensions.
		return values.stream().filter(v -> v != null && !v.isEmpty()).collect(Collectors.toSet());
	}

	/**
	 * Returns dimension information of the port, which can be saved as parameter of
	 * a source block, if it is not inherited from predecessor blocks (e.g., "-1").
	 * If the dimension is set to "-1" or cannot be found as parameter, it returns
	 * empty.
	 */
	private static Optional<String> getPortDimension(SimulinkBlock block) {
		String value = block.getParameter("PortDimensions");
		// The value is returned as it appears. It is parsed only later by SimulinkMatrixFactory.
		if (value == null || value.isEmpty() || "-1".equals(value)) {
			return Optional.empty();
		}
		return Optional.of(value);
	}
}
