/*
 * Prepares a check's element context before the check runs. Using the check's declared parameters,
 * it builds only the lazily built views that check needs. For Simulink elements it also parses the
 * element's bytes from the binary-content index into a model or a data dictionary. The two private
 * builders each return early if the context already holds their object. The model builder also
 * loads referenced dictionaries and copies precomputed output data types and dimensions out of the
 * other read-only indices held in the fields. elementIsHandledByCheckFramework is a separate
 * filter for elements that are neither code nor Simulink.
 */
package com.melnevo.index.check;

import com.google.common.base.Preconditions;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;

import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.util.SimulinkCheckUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.dependencies.simulink.DataDictionaryLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputAnalysisStepBase;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Handles initialization of context. */
public abstract class CheckProcessorBase extends ContentIndexInputAnalysisStepBase {
	/**
	 * Raw bytes of each element, looked up by uniform path in prepareContext and again inside the
	 * data dictionary loader.
	 */
	@IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_ONLY)
	protected BinaryElementIndex binaryElementIndex;
	@IndexAccess(indexName = "simulink-output-data-type", value = EIndexAccessMode.READ_ONLY)
	protected SimulinkOutputDataTypeIndex simulinkOutputDataTypeIndex;
	@IndexAccess(indexName = "simulink-dimensionality", value = EIndexAccessMode.READ_ONLY)
	protected SimulinkDimensionalityIndex simulinkDimensionalityIndex;
	@IndexAccess(indexName = "simulink-data-dict", value = EIndexAccessMode.READ_ONLY)
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Loads and sets the objects required by the given check parameters. */
	protected void prepareContext(TokenElementContext context, Set<ECheckParameter> requiredParameters) throws SolmeRioException {
		// Ensure that the lazily initialized resources required by the check are loaded.
		if (requiredParameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			// The returned tree is discarded; the call exists only for its side effect of building
			// the view inside the context.
			context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
		}
		if (requiredParameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			context.getTypeResolution(ECodeViewOption.FILTERED_PREPROCESSED);
		}
		if (requiredParameters.contains(ECheckParameter.CLANG)) {
			context.ensureClangTranslationUnitWrapperInitialized();
		}

		// Both builders run for every Simulink element, and each decides from the uniform path
		// whether it applies, so a path of neither kind leaves the context unchanged.
		if (context.getLanguage() == ELanguage.SIMULINK) {
			// The binary index is queried once per builder with the same path, and the bytes are
			// handed over unchanged.
			createSimulinkModel(context, binaryElementIndex.getValue(context.getUniformPath()));
			createSimulinkDataDictionary(context, binaryElementIndex.getValue(context.getUniformPath()));
		}
	}

	/**
	 * Parses the given byte array as simulink data dictionary and stores it in the
	 * given context.
	 */
	private static void createSimulinkDataDictionary(TokenElementContext context, byte[] value) throws SolmeRioException {
		// Only the Simulink branch of prepareContext calls this, so an IllegalArgumentException
		// here means a new caller skipped that language check.
		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);

		// Once a dictionary is set, later prepareContext calls on the same context skip parsing
		// entirely.
		if (context.getSimulinkDataDictionaryForDictionaryFile().isPresent()) {
			return;
		}

		String uniformPath = context.getUniformPath();
		try {
			if (SimulinkUtils.isSimulinkDataDictionary(uniformPath)) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(value);
				SimulinkDataDictionaryParser parser = new SimulinkDataDictionaryParser(inputStream, uniformPath);
				SimulinkDataDictionary dataDictionary = parser.parse();
				context.setSimulinkDataDictionary(dataDictionary);
			}
		} catch (IOException | SimulinkModelBuildingException e) {
			// IO and model-building failures are wrapped with the uniform path, so the message
			// names the failing file.
			throw new SolmeRioException("Could not parse data dictionary " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the given byte array as simulink model and stores it in the given context.
	 */
	private void createSimulinkModel(TokenElementContext context, byte[] binaryContent) throws SolmeRioException {
		Preconditions.checkArgument(context.getLanguage() == ELanguage.SIMULINK);
		if (context.getSimulinkModelForModelFile().isPresent()) {
			return;
		}

		String uniformPath = context.getUniformPath();
		try {
			if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {
				// Only this file's bytes are parsed; related models are not loaded.
				SimulinkModel simulinkModel = SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(uniformPath, binaryContent);
				context.setSimulinkModel(simulinkModel);

				// Referenced dictionaries are resolved through the binary and dictionary indices,
				// not from binaryContent.
				DataDictionaryLoader dictionaryLoader = new DataDictionaryLoader(binaryElementIndex,
						simulinkDataDictionaryIndex);
				context.setReferencedSimulinkDataDictionaries(dictionaryLoader.getReferencedDataDictionaries(simulinkModel));

				// Output data types and dimensions are read precomputed from their indices by the
				// same uniform path rather than derived from the parsed model.
				SimulinkResolvedDataTypes dataTypes = simulinkOutputDataTypeIndex.getValue(uniformPath);
				context.setSimulinkOutputDataTypes(dataTypes);

				SimulinkResolvedDimensions dimensions = simulinkDimensionalityIndex.getValue(uniformPath);
				context.setSimulinkDimensions(dimensions);
			}
		} catch (IOException | SimulinkModelBuildingException e) {
			// Any failure propagates as SolmeRioException and aborts the rest of this preparation,
			// leaving the model set but dictionaries, types and dimensions possibly unset.
			throw new SolmeRioException("Could not parse model " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Only code languages and Simulink elements can be handled by the check framework, so all other elements are
	 * skipped.
	 */
	protected static boolean elementIsHandledByCheckFramework(TokenElementInfo element) {
		ELanguage language = element.getLanguage();
		// The language is wrapped in a one-element set because containsCodeLanguage takes a
		// collection; Simulink passes through the second operand whatever the first returns.
		return IndexBasedAnalysisConstants.containsCodeLanguage(Collections.singleton(language)) ||
				language == ELanguage.SIMULINK;
	}
}
