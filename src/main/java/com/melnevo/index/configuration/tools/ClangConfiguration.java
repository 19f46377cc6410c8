package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.ClangReportParser;

import eu.cqse.check.framework.core.registry.CheckMapping;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Configures the findings of Clang compiler warnings and static analyzer checks imported from reports. The findings
 * group of a warning is its warning option or checker (see {@link ClangReportParser}); the known ones are listed with
 * group and quality indicator in the mappings file.
 */
public class ClangConfiguration extends ToolConfigurationBase {

	/** The mappings of warnings to groups and quality indicators. */
	private static final String MAPPINGS_FILE = "clang/clang-mappings.tsv";

	/** Maps the analysis groups to their quality indicators. */
	private final Map<String, String> groupToCategory = new HashMap<>();

	/** Constructor. */
	public ClangConfiguration() {
		super(EAnalysisTool.CLANG, ClangReportParser.CATEGORY_NAME);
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
			// Unlike the C# configuration, the name is only the readable name, and the check id
			// appears just in the description.
			FindingDescriptor finding = new FindingDescriptor(mapping.readableCheckName, tool,
					tool.getSupportedLanguages(), mapping.defaultEnablement,
					mapping.readableCheckName + " (Clang " + mapping.checkId + ")");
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
