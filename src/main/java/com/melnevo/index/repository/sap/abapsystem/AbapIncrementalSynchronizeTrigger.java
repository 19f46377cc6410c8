package com.melnevo.index.repository.sap.abapsystem;

/**
 * A trigger receiving SAP system's information from the ABAP systems (incremental mode).
 */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	@Override
	protected EUpdateMode getTriggerMode() {
		// INCREMENT asks for only the changes since the last synchronization.
		return EUpdateMode.INCREMENT;
	}

	@Override
	protected String getSynchronizerName() {
		// The simple class name tells this trigger apart from the full one.
		return AbapIncrementalSynchronizeTrigger.class.getSimpleName();
	}

}
