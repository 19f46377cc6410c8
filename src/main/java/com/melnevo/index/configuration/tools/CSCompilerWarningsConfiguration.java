package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.cqse.check.framework.core.registry.CheckMapping;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Configures the findings of C# compiler warnings imported from build logs. The findings group of a warning is its
 * warning id (e.g. CS0168); the known ones are listed with group and quality indicator in the mappings file.
 */
public class CSCompilerWarningsConfiguration extends ToolConfigurationBase {

	/** The finding category, as set by the warnings parser. */
	public static final String CATEGORY_NAME = "CSCompiler";

	/** The mappings of warnings to groups and quality indicators. */
	private static final String MAPPINGS_FILE = "cs-compiler/cs-compiler-mappings.tsv";

	/** Maps the analysis groups to their quality indicators. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/** Constructor. */
	public CSCompilerWarningsConfiguration() {
		super(EAnalysisTool.CS_COMPILER, CATEGORY_NAME, "C#");
		for (CheckMapping mapping : CheckMapping.readMappingsFromTsv(Resource.of(getClass(), MAPPINGS_FILE))
				.values()) {
			// Mappings without a default enablement are skipped entirely: no finding, and no
			// group-to-category entry.
			if (mapping.defaultEnablement == null) {
				continue;
			}
			// Validation runs before the put, so it checks this entry only against earlier
			// mappings of the same group.
			CheckMapping.validateGroupToCategoryMapping(mapping.group, mapping.category, groupToCategory);
			groupToCategory.put(mapping.group, mapping.category);
			// For example, CS0168 gives the name "CS0168: <readable name>" and the description
			// "<readable name> (C# compiler warning CS0168)".
			FindingDescriptor finding = new FindingDescriptor(mapping.checkId + ": " + mapping.readableCheckName, tool,
					tool.getSupportedLanguages(), mapping.defaultEnablement,
					mapping.readableCheckName + " (C# compiler warning " + mapping.checkId + ")");
			registerFinding(finding, getGroup(mapping.group), mapping.checkId);
		}
		autoExpose();
	}

	@Override
	protected String determineQualityIndicator(String groupName) {
		// Groups absent from the map, including those of skipped mappings, fall back to "Code
		// Anomalies".
		return groupToCategory.getOrDefault(groupName, "Code Anomalies");
	}
}
