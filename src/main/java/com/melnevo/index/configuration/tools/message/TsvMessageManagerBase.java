/*
 * Loads a TSV of check mappings once at construction and answers lookups by rule id from that map,
 * while subclasses supply the finding category name.
 */
package com.melnevo.index.configuration.tools.message;

import eu.cqse.check.framework.core.registry.CheckMapping;

import java.util.Collection;
import java.util.Map;

import org.solmerio.lib.commons.resources.Resource;

/** Base class for managers mapping rules from a TSV file to analysis content. */
public abstract class TsvMessageManagerBase implements IMessageManager {

	protected final Map<String, CheckMapping> checkMappings;

	protected TsvMessageManagerBase(Resource mappingsFile) {
		checkMappings = CheckMapping.readMappingsFromTsv(mappingsFile);
	}

	@Override
	public abstract String getFindingCategoryName();

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// An unmapped ruleId makes get return null, and reading its field then throws
		// NullPointerException; hasRule tells whether a rule is mapped.
		return checkMappings.get(ruleId).group;
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		return checkMappings.get(ruleId).readableCheckName;
	}

	@Override
	public boolean hasRule(String ruleId) {
		return checkMappings.containsKey(ruleId);
	}

	public Collection<CheckMapping> getRules() {
		// Returns the map's values view rather than a copy.
		return checkMappings.values();
	}
}
