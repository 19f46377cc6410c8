package com.melnevo.index.check;

import com.google.common.base.Preconditions;

import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.util.SimulinkCheckUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputAnalysisStepBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Base processor for {@link CheckProcessor} and other check related processors.
 */
public abstract class CheckProcessorBase extends ContentIndexInputAnalysisStepBase {

	/** The Binary Content Index containing the binary content of the Elements */
	@IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_ONLY)
	protected BinaryElementIndex binaryElementIndex;

	/**
	 * Prepares the provided context.
	 * 
	 * @throws SolmeRioException
	 *             if preparing the context fails, e.g. if a Simulink model can't be parsed.
	 */
	protected void prepareContext(TokenElementContext context, Set<ECheckParameter> requiredParameters)
			throws SolmeRioException {
		// These calls are made for their side effect of filling the context before the check runs,
		// so the check does not build them itself.
		if (requiredParameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			context.getRootEntity(ECodeViewOption.FILTERED_PREPROCESSED);
		}
		if (requiredParameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			context.getTypeResolution(ECodeViewOption.FILTERED_PREPROCESSED);
		}
		if (requiredParameters.contains(ECheckParameter.CLANG)) {
			context.ensureClangTranslationUnitWrapperInitialized();
		}
		// Simulink elements always get their model loaded, whatever parameters the check declares.
		if(context.getLanguage() == ELanguage.SIMULINK) {
			createSimulinkModel(context, binaryElementIndex.getValue(context.getUniformPath()));
		}

	}

	/**
	 * Initializes the Simulink related fields in the given Context.
	 */
	private static void createSimulinkModel(TokenElementContext context, byte[] binaryContent)
			throws SolmeRioException {
		Preconditions.checkArgument(
				context.getLanguage() == ELanguage.SIMULINK);
		// The model is parsed at most once per element, even though this runs before each check.
		if (context.getSimulinkModelForModelFile().isPresent()) {
			return;
		}

		String uniformPath = context.getUniformPath();
		try {
			// Simulink paths that are not model files get no model, and nothing is thrown.
			if (SimulinkUtils.isSimulinkModelPath(uniformPath)) {
				context.setSimulinkModel(
						SimulinkCheckUtils.parseModelFromByteArrayWithoutRelatedModels(uniformPath, binaryContent));
			}
		} catch (IOException | SimulinkModelBuildingException e) {
			throw new SolmeRioException("Could not parse model " + uniformPath + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Checks if the given element should be processed by checks. Returns true only for code languages and Simulink
	 * model files. This prevents the CheckProcessor of being executed for binary files. Note that the actual text
	 * content of the file does not matter at this point.
	 */
	protected static boolean elementIsHandledByCheckFramework(TokenElementInfo element) {
		ELanguage language = element.getLanguage();
		// The language is wrapped in a one-element set to match the set-based check.
		return IndexBasedAnalysisConstants.containsCodeLanguage(Collections.singleton(language)) ||
				isSimulinkModel(language, element.getUniformPath());
	}

	/**
	 * Checks whether a path is a Simulink model or not.
	 */
	private static boolean isSimulinkModel(ELanguage language, String uniformPath) {
		return language == ELanguage.SIMULINK && SimulinkUtils.isSimulinkModelPath(uniformPath);
	}
}
