package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Basis class for {@link ToolConfigurationBase} implementations that run on node.js.
 */
public abstract class NodeJsLinterConfiguration extends ToolConfigurationBase {

	/**
	 * Constructor.
	 */
	protected NodeJsLinterConfiguration(EAnalysisTool tool, String caption, String descriptionPath,
										String checkMappingsPath)
			throws ProjectConfigurationException {
		// Every node.js linter passes an empty string for the last base-class argument.
		super(tool, caption, descriptionPath, checkMappingsPath, "");
	}

	/** @throws ProjectConfigurationException if node js could not be found on the path */
	protected static void checkNodeJsAvailable() throws ProjectConfigurationException {
		// Node counts as available only on exit code 0 with output starting with "v", as in a
		// version string like "v18.0.0".
		Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = result -> result.getReturnCode() == 0 &&
				result.getStdout().startsWith("v");

		AnalysisToolsConfigurationUtils.checkProgramAvailability("node",
				null, availabilityPredicate, false, false);
	}

	/**
	 * @throws ProjectConfigurationException if the linter could not be found.
	 */
	protected static void checkLinterAvailable(String linterExecutableName, String userSuppliedPath,
											   Predicate<ProcessUtils.ExecutionResult> availabilityPredicate)
			throws ProjectConfigurationException {
		// Unlike the node check, this one takes a user-supplied path and passes true for the
		// fourth argument.
		AnalysisToolsConfigurationUtils.checkProgramAvailability(linterExecutableName, userSuppliedPath, availabilityPredicate,
				true, false);
	}

}
