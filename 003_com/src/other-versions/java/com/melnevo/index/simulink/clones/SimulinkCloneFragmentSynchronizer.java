package com.melnevo.index.simulink.clones;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Synchronizes {@link SimulinkCloneFragmentIndex}. */
public class SimulinkCloneFragmentSynchronizer extends AnalysisStepBase {

	/** Model content delta. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** Binary content index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryContentIndex;

	/** The fragment index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** The coverable block count index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCoverableBlockCountIndex blockCountIndex;

	/**
	 * Deletions are applied before the added or changed models are reprocessed, so a path reported
	 * as both deleted and changed ends up with freshly written values.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deletedKeys = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			fragmentIndex.deleteFragmentsForModels(deletedKeys);
			blockCountIndex.deleteValuesForModels(deletedKeys);
		}

		List<String> uniformPaths = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		// All changed models are preloaded in one batch; a path whose model cannot be loaded
		// yields an empty Optional and is skipped, keeping its old index entries.
		modelLoader.preloadModels(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPaths.get(i));
			if (model.isPresent()) {
				updateFragments(uniformPaths.get(i), model.get());
				updateCoverableBlockCounts(uniformPaths.get(i), model.get());
			}
		}
	}

	/**
	 * Recalculates the clone fragments of the given model and saves them to the
	 * {@link #fragmentIndex}.
	 */
	private void updateFragments(String uniformPath, SimulinkModel model) throws StorageException {
		List<SimulinkCloneFragment> fragments = new ArrayList<>();
		calculateHashAndFragments(uniformPath, model, fragments);

		// Old fragments of this model are removed first, because insertion alone would leave stale
		// fragments for blocks that no longer exist.
		fragmentIndex.deleteFragmentsForModels(Collections.singletonList(uniformPath));
		fragmentIndex.insertFragments(fragments);
	}

	/**
	 * Recalculates the coverable block counts of the given model and saves them to the
	 * {@link #blockCountIndex}.
	 */
	private void updateCoverableBlockCounts(String uniformPath, SimulinkModel model) throws StorageException {
		PairList<String, Integer> blockCountValues = new PairList<>();
		int sum = calculateCoverableBlockCounts(uniformPath, model, blockCountValues);
		// The root key carries the total over all top-level blocks, since the model itself has no
		// block id to key it by.
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRootKey(uniformPath), sum);

		// Existing values are cleared so that ids of removed blocks do not keep stale counts.
		blockCountIndex.deleteValuesForModels(Collections.singletonList(uniformPath));
		blockCountIndex.updateVaues(blockCountValues);
	}

	/**
	 * Calculates the coverability weight of a {@link SimulinkBlock} and all its sub-blocks and saves the results to
	 * {@code blockCountValues} keyed by {@link SimulinkCoverableBlockCountIndex}.
	 */
	private int calculateCoverableBlockCounts(String uniformPath, SimulinkBlock block,
			PairList<String, Integer> blockCountValues) {
		int sum = 0;

		// Children are summed first, so each block's stored value includes its whole subtree; a
		// subsystem with three counted leaves stores 3, and the subsystem itself adds 0.
		if (block.hasSubBlocks()) {
			for (SimulinkBlock child : block.getSubBlocks()) {
				sum += calculateCoverableBlockCounts(uniformPath, child, blockCountValues);
			}
		}

		sum += determineCoverableWeight(block);
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRawKey(uniformPath, block.getId()), sum);
		return sum;
	}

	/** Determines the coverability weight of a single block (without its sub-blocks). */
	private static int determineCoverableWeight(SimulinkBlock block) {
		// Any type not listed weighs 1, so new or unknown block types are counted by default.
		switch (block.getResolvedType()) {

		// Should not be counted as their children are.
		case "SubSystem":
		case "Model":

			// Automatically-generated blocks, not counted.
		case "Inport":
		case "InportShadow":
		case "Outport":
		case "Terminator":
		case "Ground":
		case "BusCreator":
		case "BusSelector":
			return 0;

		default:
			return 1;

		}
	}

	/**
	 * Calculates the {@link SimulinkCloneFragment} on all of the sub-blocks of the given {@link SimulinkBlock} (if it
	 * has sub-blocks), and the hash value across those fragments.
	 * <p>
	 * The hash value for a block is the MD5 hash produced across all local fragment hashes. Sub-blocks that have
	 * sub-blocks themselves are processed recursively first, and their hash is used when normalizing them.
	 *
	 * @param uniformPath
	 *            the model's uniform path
	 * @param root
	 *            the block
	 * @param fragments
	 *            the collected fragments (collector)
	 * @return the block fragment hash
	 */
	private static String calculateHashAndFragments(String uniformPath, SimulinkBlock root,
			List<SimulinkCloneFragment> fragments) {
		// Map of sub-system IDs to hash values.
		Map<String, String> idToHash = new HashMap<>();

		// Locally-produced fragments
		List<SimulinkCloneFragment> localFragments;

		for (SimulinkBlock block : root.getSubBlocks()) {
			// Handle recursion for sub-systems first, then process this block.
			if (block.hasSubBlocks()) {
				// Nested subsystems are hashed before this level is normalized, so the
				// normalization label of a subsystem depends on its content hash and equal
				// subsystems compare equal.
				idToHash.put(block.getId(), calculateHashAndFragments(uniformPath, block, fragments));
			}
		}

		BlockNormalizer blockNormalizer = new BlockNormalizer(idToHash);

		// list of all (locally-produced) hash fragments
		localFragments = new ArrayList<>();

		// Every sub-block ends up in a singleton, pair or triple fragment, each of which is hashed
		// independently below.
		BlockTripleGenerator.TripleGenerationResult tripleGenResult = BlockTripleGenerator
				.generateTriples(root.getSubBlocks());

		// For singletons, we hash the block normalization label.
		for (SimulinkBlock singleton : tripleGenResult.getSingletonBlocks()) {
			MD5Digest hash = new MD5Digest(
					Digester.createBinaryMD5Digest(StringUtils.stringToBytes(blockNormalizer.getNormalizationLabel(singleton))));
			localFragments.add(new SimulinkCloneFragment(uniformPath, root.getId(), Collections.singletonList(singleton.getName()), hash));
		}

		for (Pair<SimulinkBlock, SimulinkBlock> pair : tripleGenResult.getPairs()) {
			localFragments.add(buildFragment(uniformPath, root.getId(), Arrays.asList(pair.getFirst(), pair.getSecond()), blockNormalizer));
		}

		for (List<SimulinkBlock> triple : tripleGenResult.getTriples()) {
			localFragments.add(buildFragment(uniformPath, root.getId(), triple, blockNormalizer));
		}

		fragments.addAll(localFragments);
		// The subsystem hash is an MD5 over the local fragment hashes in insertion order
		// (singletons, then pairs, then triples), so any change in grouping or order changes it.
		return Digester.createMD5Digest(CollectionUtils.map(localFragments, f -> f.getHash().toString()));
	}

	/**
	 * Builds the {@link SimulinkCloneFragment} for a group of related blocks, hashing the sorted labels of the lines
	 * connecting blocks within the group.
	 */
	private static SimulinkCloneFragment buildFragment(String uniformPath, String id, List<SimulinkBlock> trio,
			BlockNormalizer normalizer) {
		// Lines entering and leaving the blocks of the group, compared by identity.
		Set<SimulinkLine> inLines = new IdentityHashSet<>();
		// Identity sets are used so that two distinct lines with equal content are both kept
		// rather than merged.
		Set<SimulinkLine> outLines = new IdentityHashSet<>();

		for (SimulinkBlock block : trio) {
			inLines.addAll(block.getInLines());
			outLines.addAll(block.getOutLines());
		}

		List<String> trioLabels = new ArrayList<>();

		for (SimulinkLine lineObject : inLines)
		{
			// Only lines both entering and leaving a block of the group are internal to the group;
			// lines to outside blocks do not affect the hash.
			if (!outLines.contains(lineObject)) {
				continue; // Not connected to both an in and an out block
			}

			trioLabels.add(normalizer.getNormalizationLabel(lineObject));
		}

		// Labels are sorted before joining, so the hash does not depend on the iteration order of
		// the identity sets; a group with no internal lines hashes the empty string.
		byte[] labelBytes = StringUtils.stringToBytes(StringUtils.concat(CollectionUtils.sort(trioLabels), ","));
		MD5Digest hash = new MD5Digest(Digester.createBinaryMD5Digest(labelBytes));
		return new SimulinkCloneFragment(uniformPath, id,
				CollectionUtils.map(trio, SimulinkElementBase::getName), hash);
	}
}
