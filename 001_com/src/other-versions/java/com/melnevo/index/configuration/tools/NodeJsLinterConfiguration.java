package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Base class for linters that are implemented using Node.js.
 */
public abstract class NodeJsLinterConfiguration extends ToolConfigurationBase {

	protected NodeJsLinterConfiguration(EAnalysisTool tool, String categoryName, ELanguage language,
										String descriptionsPath, String mappingsFile)
			throws ProjectConfigurationException {
		super(tool, categoryName, language, descriptionsPath, mappingsFile);
	}

	/**
	 * Configurations of JavaScript linters can contain a scheme of the form
	 * <p>
	 * rule -> [severity, description]
	 * <p>
	 * By default, that description is at position 1 of the array mapped to the rule name but subclasses can
	 * override this method if that is not the case.
	 */
	protected int getRuleDescriptionIndex() {
		return 1;
	}

	/**
	 * JavaScript based linters require the presence of Node.js so we check its availability upfront.
	 */
	protected static void checkNodeJsAvailable() throws ProjectConfigurationException {
		// Node.js counts as available only if it exits with 0 and its output starts with "v", as
		// in a version string like "v18.0.0".
		Predicate<ProcessUtils.ExecutionResult> availabilityPredicate = result -> result.getReturnCode() == 0 &&
				result.getStdout().startsWith("v");
		// No user path is passed, so Node.js is looked up only under its executable name; the two
		// flags differ from the linter check below.
		AnalysisToolsConfigurationUtils.checkProgramAvailability("node", null,
				availabilityPredicate, false, false);
	}

	/**
	 * Checks that the linter executable with the given name is available and executable at the given path.
	 */
	protected static void checkLinterAvailable(String linterExecutableName, String userSuppliedPath,
											   Predicate<ProcessUtils.ExecutionResult> availabilityPredicate)
			throws ProjectConfigurationException {
		// Unlike the Node.js check, the third flag is true here, and the user-supplied path may
		// point at the linter executable.
		AnalysisToolsConfigurationUtils.checkProgramAvailability(linterExecutableName, userSuppliedPath,
				availabilityPredicate, true, false);
	}
}
