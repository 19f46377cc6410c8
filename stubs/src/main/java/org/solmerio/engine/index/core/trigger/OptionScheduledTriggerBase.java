// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of triggers scheduled by a server option (see {@code ScheduleOption}). The job parameter names the option
 * and, for options with several values, the selected value ("name" or "name" + selector).
 */
public abstract class OptionScheduledTriggerBase extends MaintenanceTriggerBase {

	/**
	 * Returns the value of the option that scheduled the job, or {@code null} if it is not stored; fails for an
	 * option with several values that stores nothing under the job's id.
	 */
	protected <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		Pair<String, String> nameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(jobDescriptor.getParameter());
		ServerOptionIndex index = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		if (nameAndSelector.getSecond() == null) {
			return ServerOptionRegistry.getInstance().getServerOption(nameAndSelector.getFirst(), optionClass, index);
		}
		return ServerOptionRegistry.getInstance().getServerMultiOption(nameAndSelector.getFirst(),
				nameAndSelector.getSecond(), optionClass, index);
	}
}
