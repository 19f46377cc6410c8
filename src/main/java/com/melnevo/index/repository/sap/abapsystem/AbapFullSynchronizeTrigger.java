package com.melnevo.index.repository.sap.abapsystem;

/**
 * A trigger receiving SAP system's information from the ABAP systems (full mode).
 */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * FULL asks for a complete synchronization rather than an incremental one.
	 */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.FULL;
	}

	@Override
	protected String getSynchronizerName() {
		// The simple class name serves as the synchronizer name.
		return AbapFullSynchronizeTrigger.class.getSimpleName();
	}

}
