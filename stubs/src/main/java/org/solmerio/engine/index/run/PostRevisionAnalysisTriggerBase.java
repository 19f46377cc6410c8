// Stand-in for the host engine's org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase (not part of this program): only the members this program calls.
package org.solmerio.engine.index.run;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/** Base class of triggers that run for a project after the analysis of a revision. */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase {

	/** Returns how the trigger may run beside other jobs. */
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	/** Returns the stores the trigger reads. */
	public Set<String> getReadStores() {
		return Collections.emptySet();
	}
}
