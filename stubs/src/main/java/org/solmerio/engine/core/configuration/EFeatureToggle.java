// Stand-in for the host engine's org.solmerio.engine.core.configuration.EFeatureToggle (not part of this program): only the members this program calls.
package org.solmerio.engine.core.configuration;

/** Feature toggles; each is switched on by the system property named by its id. */
public enum EFeatureToggle {

	/** Developer mode. */
	ENABLE_DEV_MODE,

	/** Automatic garbage collection of git repositories. */
	ENABLE_GIT_AUTO_GC,

	/** Upload of monitoring data. */
	ENABLE_MONITORING_UPLOAD,

	/** Special report items of model advisor reports. */
	ENABLE_NORDEX_MODEL_ADVISOR_REPORT_ITEM,

	/** Basic authentication sent ahead of the first git request. */
	ENABLE_PREEMPTIVE_GIT_BASIC_AUTH,

	/** In-file rating. */
	ENABLE_SOLMERIO_INFILE_RATING,

	/** Test mode. */
	ENABLE_TEST_MODE,

	/** Holds the maximum number of changed files of a Gerrit patch set as an integer property. */
	GERRIT_PATCHSET_MAX_FILES_CHANGED_FILTER_COUNT,

	/** IO mode of the hosted service. */
	MELNEVO_IO_MODE,

	/** Coverable lines are taken from the coverage reports. */
	USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS;

	/** Returns the name of the system property of this toggle. */
	public String getId() {
		return "solmerio." + name().toLowerCase().replace('_', '.');
	}

	/** Returns whether the system property of this toggle is set to {@code true}. */
	public boolean isEnabled() {
		return Boolean.getBoolean(getId());
	}
}
