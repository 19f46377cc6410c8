// Stand-in for the host engine's eu.cqse.check.framework.core.registry.CheckMapping (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.resources.Resource;

import eu.cqse.check.framework.core.EFindingEnablement;

/**
 * Maps a check of an analysis tool to the finding group and category (quality indicator) it reports into. Read from
 * tab-separated files with the columns check id, readable check name, group, category and (optionally) default
 * enablement; empty lines and lines starting with "#" are skipped.
 */
public class CheckMapping {

	/** The id of the check. */
	public final String checkId;

	/** The name of the check shown to users. */
	public final String readableCheckName;

	/** The finding group. */
	public final String group;

	/** The category (quality indicator) of the group. */
	public final String category;

	/** The enablement of the check by default, or {@code null} if the check is not enabled by default. */
	public final EFindingEnablement defaultEnablement;

	private CheckMapping(String checkId, String readableCheckName, String group, String category,
			EFindingEnablement defaultEnablement) {
		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.group = group;
		this.category = category;
		this.defaultEnablement = defaultEnablement;
	}

	/** Reads the mappings of the file, by check id in file order. */
	public static Map<String, CheckMapping> readMappingsFromTsv(Resource resource) {
		Map<String, CheckMapping> mappings = new LinkedHashMap<>();
		for (List<String> columns : readTsv(resource)) {
			if (columns.size() < 4) {
				throw new IllegalArgumentException("Check mapping needs 4 columns in " + resource + ": " + columns);
			}
			EFindingEnablement enablement = columns.size() > 4 && !columns.get(4).isBlank()
					? EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, columns.get(4).trim())
					: null;
			mappings.put(columns.get(0), new CheckMapping(columns.get(0), columns.get(1), columns.get(2),
					columns.get(3), enablement));
		}
		return mappings;
	}

	/** Fails if the group is already mapped to another category. */
	public static void validateGroupToCategoryMapping(String group, String category,
			Map<String, String> groupToCategory) {
		String known = groupToCategory.get(group);
		if (known != null && !known.equals(category)) {
			throw new IllegalStateException(
					"Group '" + group + "' is mapped to both category '" + known + "' and '" + category + "'.");
		}
	}

	/** Returns the tab-separated columns of the content lines of the resource. */
	static List<List<String>> readTsv(Resource resource) {
		return resource.getLines().stream().filter(line -> !line.isBlank() && !line.startsWith("#"))
				.map(line -> List.of(line.split("\t", -1))).toList();
	}
}
