/*
 * Keeps the token element, resource-type, model-info and data-dictionary indices in step with the
 * binary element index for Simulink files. The execute method makes two passes over the same
 * binary delta, models first and then data dictionaries. Each pass filters the deleted keys by
 * path kind and removes their entries, then loads the added or changed files and writes
 * placeholder token entries, resource types and the parsed model or dictionary. Models come
 * through a lazy loader that is preloaded with all changed paths, while dictionaries are read both
 * as raw bytes and through a dictionary loader that also uses the dictionary index.
 */
package com.melnevo.index.simulink.content;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Adds basic details for Simulink models and data dictionary to the TE index and updates or
 * deletes the corresponding data in the number of dependency indices, keeping these in sync
 * with the TE index.
 */
public class SimulinkFileSynchronizer extends AnalysisStepBase {

    /** Binary element index (used for loading the file contents). */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BinaryElementIndex binaryElementIndex;

    /**
     * Change set of the binary element index; both passes take their deleted and added-or-changed
     * keys from it and filter them by path kind.
     */
    @DeltaSource(BinaryElementIndex.class)
    private KeyDelta binaryElementDelta;

    /**
     * Receives one placeholder entry per changed Simulink file, with empty lists in place of real
     * tokens.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private BasicTokenElementIndex basicTokenElementIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ExtendedResourceTypeIndex extendedResourceTypeIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private SimulinkModelInfoIndex modelInfoIndex;

    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private SimulinkDataDictionaryIndex dataDictionaryIndex;

    @Override
    public void execute() throws StorageException {
        processSimulinkModels();
        processSimulinkDataDictionaries();
    }

    /**
     * Processes BinaryElementIndex delta and removes/updates Simulink models from the dependent dependency
     * indices, as necessary.
     */
    private void processSimulinkModels() throws StorageException {
        List<String> deletedKeys = filterSimulinkModels(binaryElementDelta.getDeletedKeysAsStrings());
        if (!deletedKeys.isEmpty()) {
            // Removal runs only when deleted model paths exist, so a delta without deleted models
            // causes no index calls here.
            basicTokenElementIndex.removeValues(deletedKeys);
            extendedResourceTypeIndex.removeEntries(deletedKeys);
            modelInfoIndex.removeByUniformPaths(deletedKeys);
        }

        List<String> changedKeys = filterSimulinkModels(binaryElementDelta.getAddedOrChangedKeysAsStrings());
        // The loader is preloaded with the whole changed list before the per-path lookups in the
        // loop below.
        LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex);
        modelLoader.preloadModels(changedKeys);
        PairList<String, BasicTokenElementInfo> elementValues = new PairList<>();
        for (String uniformPath : changedKeys) {
            // The placeholder text carries a random UUID, so each run writes a new value for every
            // changed model, unlike the content digest used for data dictionaries.
            elementValues.add(uniformPath, new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK,
                    "Model placeholder. Id: " + UUID.randomUUID(), Collections.emptyList(), Collections.emptyList()));
            // A model the loader does not return is passed on as null rather than skipped, so the
            // info index is still called for that path.
            modelInfoIndex.addOrUpdateModel(uniformPath,
                    modelLoader.getModelByUniformPath(uniformPath).orElse(null));
        }

        // Skipped when no model changed; extractFirstList yields the paths in the order they were
        // added, matching the placeholder entries just built.
        if (!elementValues.isEmpty()) {
            basicTokenElementIndex.setValues(elementValues);
            extendedResourceTypeIndex.addResourceType(elementValues.extractFirstList(),
                    EExtendedResourceType.SIMULINK_MODEL);
        }
    }

    /**
     * Processes BinaryElementIndex delta and removes/updates Simulink data dictionaries from
     * the dependent dependency indices, as necessary.
     */
    private void processSimulinkDataDictionaries() throws StorageException {
        List<String> deletedKeys = filterSimulinkDataDictionaries(binaryElementDelta.getDeletedKeysAsStrings());
        if (!deletedKeys.isEmpty()) {
            dataDictionaryIndex.deleteDataDictionaryFiles(deletedKeys);
            basicTokenElementIndex.removeValues(deletedKeys);
            extendedResourceTypeIndex.removeEntries(deletedKeys);
        }

        List<String> changedKeys = filterSimulinkDataDictionaries(binaryElementDelta.getAddedOrChangedKeysAsStrings());
        // The contents list is read in the same order as changedKeys, and the loop relies on index
        // i pairing each path with its own bytes.
        List<byte[]> binaryContent = binaryElementIndex.getValues(changedKeys);
        DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(binaryElementIndex, dataDictionaryIndex);
        dictionaryLoader.preloadDictionaries(changedKeys);
        PairList<String, BasicTokenElementInfo> elementValues = new PairList<>();
        for (int i = 0; i < changedKeys.size(); i++) {
            String uniformPath = changedKeys.get(i);
            byte[] dataDictionaryContent = binaryContent.get(i);

            // As with models, a dictionary the loader does not return is stored as null.
            dataDictionaryIndex.addOrUpdateDataDictionaryFile(uniformPath,
                    dictionaryLoader.getDictionaryByUniformPath(uniformPath).orElse(null));
            // The id is the MD5 digest of the file bytes, so identical content gives the same
            // placeholder text on every run.
            elementValues.add(uniformPath,
                    new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK,
                            "Data dictionary placeholder. Id: " + Digester.createMD5Digest(dataDictionaryContent),
                            Collections.emptyList(), Collections.emptyList()));
        }

        if (!elementValues.isEmpty()) {
            basicTokenElementIndex.setValues(elementValues);
            extendedResourceTypeIndex.addResourceType(elementValues.extractFirstList(),
                    EExtendedResourceType.SIMULINK_DATA_DICTIONARY);
        }
    }

    /** Filters file paths for Simulink models. */
    public static List<String> filterSimulinkModels(List<String> paths) {
        // Public because the clone fragment synchronizer uses it to pick model paths out of its
        // own content delta.
        return CollectionUtils.filter(paths, SimulinkUtils::isSimulinkModelPath);
    }

    /** Filters file paths for Simulink data dictionaries. */
    private static List<String> filterSimulinkDataDictionaries(List<String> paths) {
        return CollectionUtils.filter(paths, SimulinkUtils::isSimulinkDataDictionary);
    }
}
