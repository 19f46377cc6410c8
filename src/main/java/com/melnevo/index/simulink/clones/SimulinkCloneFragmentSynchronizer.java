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

/**
 * Analysis step that collects the different {@link SimulinkCloneFragment}
 * instances and updates the {@link SimulinkCoverableBlockCountIndex}. Deleted
 * files will lead to the fragments on these files being deleted. For added or
 * changed files, the fragments on these files are updated.
 */
public class SimulinkCloneFragmentSynchronizer extends AnalysisStepBase {

	/** Deltas of all files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/***********************************************************************
	 * Index Accessor Fields
	 ***********************************************************************/

	/** The binary content index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryContentIndex;

	/** The clone fragment index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** The index for block counts. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkCoverableBlockCountIndex blockCountIndex;

	@Override
	public void execute() throws StorageException {
		// Removal happens before the added or changed files are processed, and only when something
		// matched, so no index is called with an empty list of models.
		List<String> deletedKeys = SimulinkFileSynchronizer.filterSimulinkModels(contentDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			fragmentIndex.deleteFragmentsForModels(deletedKeys);
			blockCountIndex.deleteValuesForModels(deletedKeys);
		}

		List<String> uniformPaths = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());
		// All models are preloaded in one go so the loop below reads them from the loader rather
		// than fetching each one separately.
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		modelLoader.preloadModels(uniformPaths);

		for (String uniformPath : uniformPaths) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(uniformPath);
			// A model that cannot be loaded is skipped, and the fragments and block counts it had
			// before are left unchanged.
			if (model.isPresent()) {
				updateFragments(uniformPath, model.get());
				updateCoverableBlockCounts(uniformPath, model.get());
			}
		}
	}

	/** extract all fragments from a file and update them in the index. */
	private void updateFragments(String uniformPath, SimulinkModel model) throws StorageException {
		List<SimulinkCloneFragment> fragments = new ArrayList<>();
		calculateHashAndFragments(uniformPath, model, fragments);

		// Old fragments of this model are removed before the new ones are inserted, so fragments
		// of blocks that no longer exist do not remain.
		fragmentIndex.deleteFragmentsForModels(Collections.singletonList(uniformPath));
		fragmentIndex.insertFragments(fragments);
	}

	/** Updates the coverable block counts of the model in the index. */
	private void updateCoverableBlockCounts(String uniformPath, SimulinkModel model) throws StorageException {
		PairList<String, Integer> blockCountValues = new PairList<>();
		int sum = calculateCoverableBlockCounts(uniformPath, model, blockCountValues);
		// The model itself is passed as the root block, so the total it returns is stored again
		// under the root key as the whole model's count.
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRootKey(uniformPath), sum);

		// Existing values are cleared first so that counts for removed blocks do not survive the
		// update.
		blockCountIndex.deleteValuesForModels(Collections.singletonList(uniformPath));
		blockCountIndex.updateVaues(blockCountValues);
	}

	/** Calculates coverable block counts recursively for all blocks. */
	private static int calculateCoverableBlockCounts(String uniformPath, SimulinkBlock block,
			PairList<String, Integer> blockCountValues) {
		int sum = 0;
		if (block.hasSubBlocks()) {
			for (SimulinkBlock child : block.getSubBlocks()) {
				sum += calculateCoverableBlockCounts(uniformPath, child, blockCountValues);
			}
		}
		// Children are added first, so each block's stored value covers its whole subtree. For
		// example, a SubSystem (weight 0) holding a Gain and an Inport stores 1.
		sum += determineCoverableWeight(block);
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRawKey(uniformPath, block.getId()), sum);
		return sum;
	}

	/**
	 * Returns 0, if the type does not need to be covered (e.g., virtual blocks
	 * and sub systems), 1 otherwise.
	 */
	private static int determineCoverableWeight(SimulinkBlock block) {
		switch (block.getResolvedType()) {
		case "SubSystem":
		case "Model":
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
	 * Returns the hash for the given block and its hierarchy below it and puts all
	 * clone fragments in the list given as parameter.
	 */
	private static String calculateHashAndFragments(String uniformPath, SimulinkBlock block,
			List<SimulinkCloneFragment> fragments) {
		// Only children that have sub-blocks get a hash; the normalizer uses these hashes so that
		// equal subsystem contents produce equal labels in the parent.
		Map<String, String> idToHash = new HashMap<>();
		for (SimulinkBlock child : block.getSubBlocks()) {
			if (child.hasSubBlocks()) {
				idToHash.put(child.getId(), calculateHashAndFragments(uniformPath, child, fragments));
			}
		}

		BlockNormalizer normalizer = new BlockNormalizer(idToHash);
		List<SimulinkCloneFragment> localFragments = new ArrayList<>();
		BlockTripleGenerator.TripleGenerationResult triples = BlockTripleGenerator.generateTriples(block.getSubBlocks());
		for (SimulinkBlock singleton : triples.getSingletonBlocks()) {
			MD5Digest hash = new MD5Digest(
					Digester.createBinaryMD5Digest(StringUtils.stringToBytes(normalizer.getNormalizationLabel(singleton))));
			localFragments.add(new SimulinkCloneFragment(uniformPath, block.getId(),
					Collections.singletonList(singleton.getName()), hash));
		}
		for (Pair<SimulinkBlock, SimulinkBlock> pair : triples.getPairs()) {
			localFragments.add(buildFragment(uniformPath, block.getId(),
					Arrays.asList(pair.getFirst(), pair.getSecond()), normalizer));
		}
		for (List<SimulinkBlock> triple : triples.getTriples()) {
			localFragments.add(buildFragment(uniformPath, block.getId(), triple, normalizer));
		}

		fragments.addAll(localFragments);
		// The parent's hash depends on the fragment hashes in list order, so that order must stay
		// deterministic for equal subsystems to match.
		return Digester.createMD5Digest(CollectionUtils.map(localFragments, fragment -> fragment.getHash().toString()));
	}

	/**
	 * Builds a clone fragment. Excludes lines that are not internal to the blocks
	 * in the fragment (ingoing/outgoing lines that are not from/to any block in the
	 * fragment).
	 */
	private static SimulinkCloneFragment buildFragment(String uniformPath, String parentId,
			List<SimulinkBlock> blocks, BlockNormalizer normalizer) {
		// The sets use identity, so each line object is counted once even when it is reachable
		// from two blocks in the fragment.
		Set<SimulinkLine> inLines = new IdentityHashSet<>();
		Set<SimulinkLine> outLines = new IdentityHashSet<>();
		for (SimulinkBlock block : blocks) {
			inLines.addAll(block.getInLines());
			outLines.addAll(block.getOutLines());
		}

		List<String> lineLabels = new ArrayList<>();
		for (SimulinkLine line : inLines) {
			// A line is kept only when it both enters and leaves blocks of this fragment, which
			// makes it internal to the fragment.
			if (!outLines.contains(line)) {
				continue;
			}
			lineLabels.add(normalizer.getNormalizationLabel(line));
		}

		// The labels are sorted so the hash does not depend on the iteration order of the identity
		// sets.
		byte[] data = StringUtils.stringToBytes(StringUtils.concat(CollectionUtils.sort(lineLabels), ","));
		MD5Digest hash = new MD5Digest(Digester.createBinaryMD5Digest(data));
		return new SimulinkCloneFragment(uniformPath, parentId, CollectionUtils.map(blocks, SimulinkElementBase::getName),
				hash);
	}
}
