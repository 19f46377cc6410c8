/*
 * Sets up the Cppcheck findings by passing the Cppcheck message manager, the tool and its name to
 * the rule-based base class, then calls autoExpose.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configures the findings of Cppcheck reports (the rules of the {@link CppcheckMessageManager}). */
public class CppcheckConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor. */
	public CppcheckConfiguration() throws ProjectConfigurationException {
		// A ProjectConfigurationException from getInstance or from the base constructor passes out
		// of this constructor.
		super(CppcheckMessageManager.getInstance(), EAnalysisTool.CPPCHECK, "Cppcheck");
		autoExpose();
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// Each rule is given C++, whatever the rule is.
		return ELanguage.CPP;
	}
}
