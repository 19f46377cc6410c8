package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;
import java.time.Instant;

/**
 * An ABAP export scheduled to run asynchronously in an SAP system (as bgRFC unit or batch job), whose result is
 * fetched later by the {@link AsynchronousAbapUpdateTrigger}.
 */
public class AsynchronousAbapExport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the unit (bgRFC) or job (batch) in the SAP system. */
	public final String jobUnitId;

	/** Whether the export runs as bgRFC unit (otherwise as batch job). */
	public final boolean isBgRfcJob;

	/** The id of the SAP system configuration ({@link AbapSystemDescription}) the export belongs to. */
	public final String configurationId;

	/** When the export was scheduled. */
	public final Instant scheduleTime;

	public AsynchronousAbapExport(String jobUnitId, boolean isBgRfcJob, String configurationId, Instant scheduleTime) {
		this.jobUnitId = jobUnitId;
		this.isBgRfcJob = isBgRfcJob;
		this.configurationId = configurationId;
		// The schedule time is where the update trigger's wait limit starts counting.
		this.scheduleTime = scheduleTime;
	}

	/** Returns the key of the export: the configuration and the unit id. */
	public String getKey() {
		// For example "CFG1:4711". Two exports with the same configuration and unit ID share one
		// key, whatever their type or schedule time.
		return configurationId + ":" + jobUnitId;
	}

	@Override
	public String toString() {
		return getKey() + " (" + (isBgRfcJob ? "bgRFC" : "batch job") + ", scheduled " + scheduleTime + ")";
	}
}
