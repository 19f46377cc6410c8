// Stand-in for the host engine's org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core.trigger;

/** Base class of triggers that maintain the whole instance rather than one project. */
public abstract class MaintenanceTriggerBase extends PrivilegedTriggerBase {
	// the environment comes from the base class
}
