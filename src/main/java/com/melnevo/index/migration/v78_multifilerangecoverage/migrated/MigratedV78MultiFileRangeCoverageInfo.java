package com.melnevo.index.migration.v78_multifilerangecoverage.migrated;

import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Migration-local copy of the coverage of ranges of several files in the layout written since version 78: the covered
 * lines by uniform path.
 */
public class MigratedV78MultiFileRangeCoverageInfo implements Serializable {

	/** Serialization version UID */
	private static final long serialVersionUID = 1L;

	/** The covered lines by uniform path. */
	public final Map<String, V66IntList> coveredLinesByPath = new HashMap<>();
}
