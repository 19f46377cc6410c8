/*
 * Holds the user-set options for baselining findings: a baseline token and two flags about
 * findings in code changed since that baseline. Each is serialized under its JSON property name
 * and described for display by its field annotation.
 */
package com.melnevo.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Options to configure the baselining of findings.
 */
@ExportToTypeScript
public class FindingsBaseliningOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Identifier for this option. */
	public static final String OPTION_NAME = "findings.baselining";

	/** Description of this option. */
	public static final String OPTION_DESCRIPTION = "Findings baselining";

	/**
	 * See {@link FindingsBaseliningOption}.
	 */
	@JsonProperty("baselineUrlToken")
	@OptionFieldDescription(description = "The baseline token (e.g. timespan-30) to be used for filtering findings. Can be <code>null</code>")
	public String baselineUrlToken = null;

	/**
	 * See {@link FindingsBaseliningOption}.
	 */
	@JsonProperty("includeFindingsInChangedCode")
	@OptionFieldDescription(description = "Also display findings in code changed since the baseline.")
	public boolean includeFindingsInChangedCode = false;

	/**
	 * See {@link FindingsBaseliningOption}.
	 */
	@JsonProperty("onlyFindingsInChangedCode")
	@OptionFieldDescription(description = "Display findings in code changed only, since the baseline.")
	public boolean onlyFindingsInChangedCode = false;

	/** {@inheritDoc} */
    @Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Returns null, meaning no validation error, for every combination of values. A null token
		// is accepted, and so is having both flags set at the same time.
		return null;
	}
}
