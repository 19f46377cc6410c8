package com.melnevo.index.report.parser;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The severities of SPCop rules and findings, named as SPCop writes them, with their assessment colors. */
public enum ESpCopSeverity {

	/** Critical error. */
	CriticalError(ETrafficLightColor.RED),

	/** Error. */
	Error(ETrafficLightColor.RED),

	/** Critical warning. */
	CriticalWarning(ETrafficLightColor.YELLOW),

	/** Warning. */
	Warning(ETrafficLightColor.YELLOW),

	/** Information. */
	Information(ETrafficLightColor.YELLOW);

	/** The assessment color of findings with this severity. */
	private final ETrafficLightColor color;

	/**
	 * No severity maps to green: even Information findings are yellow, while both error levels are
	 * red.
	 */
	ESpCopSeverity(ETrafficLightColor color) {
		this.color = color;
	}

	/** Returns the assessment color of findings with this severity. */
	public ETrafficLightColor getColor() {
		return color;
	}
}
