/*
 * Sets up the Astree findings by giving the shared Astree message manager to the rule-based base
 * class, then calls autoExpose.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.tools.message.AstreeMessageManager;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** Configures the findings of Astree reports (the alarm types of the {@link AstreeMessageManager}). */
public class AstreeConfiguration extends RuleBasedToolConfigurationBase {

	/** Constructor. */
	public AstreeConfiguration() throws ProjectConfigurationException {
		// The manager is built on the first call only and reused after that. Its
		// ProjectConfigurationException passes out of this constructor.
		super(AstreeMessageManager.getInstance(), EAnalysisTool.ASTREE, "Astree");
		autoExpose();
	}

	@Override
	protected ELanguage getSupportedLanguage(Rule rule) {
		// Every rule is C++. The rule argument is not read.
		return ELanguage.CPP;
	}
}
