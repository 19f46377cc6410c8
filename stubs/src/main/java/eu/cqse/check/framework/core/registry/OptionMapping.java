// Stand-in for the host engine's eu.cqse.check.framework.core.registry.OptionMapping (not part of this program): only the members this program calls.
package eu.cqse.check.framework.core.registry;

import java.util.List;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.resources.Resource;

/**
 * Maps an option to the check it belongs to. Read from tab-separated files with the columns check id and option name;
 * empty lines and lines starting with "#" are skipped.
 */
public class OptionMapping {

	/** The id of the check. */
	public final String checkId;

	/** The name of the option. */
	public final String optionName;

	private OptionMapping(String checkId, String optionName) {
		this.checkId = checkId;
		this.optionName = optionName;
	}

	/** Reads the mappings of the file, by check id. */
	public static ListMap<String, OptionMapping> readMappingsFromTsv(Resource resource) {
		ListMap<String, OptionMapping> mappings = new ListMap<>();
		for (List<String> columns : CheckMapping.readTsv(resource)) {
			if (columns.size() < 2) {
				throw new IllegalArgumentException("Option mapping needs 2 columns in " + resource + ": " + columns);
			}
			mappings.add(columns.get(0), new OptionMapping(columns.get(0), columns.get(1)));
		}
		return mappings;
	}
}
