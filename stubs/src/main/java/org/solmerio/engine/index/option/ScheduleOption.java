// Stand-in for the host engine's org.solmerio.engine.index.option.ScheduleOption (not part of this program): only the members this program calls.
package org.solmerio.engine.index.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;

/** Stand-in for the engine's ScheduleOption. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ScheduleOption {

	/** The trigger that is scheduled according to the option. */
	Class<? extends OptionScheduledTriggerBase> triggerClass();
}
