package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** Stores the probe (e.g. MC/DC) coverage of each file per partition. */
@Index(name = ProbeCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ProbeCoverageIndex extends CoverageIndexBase<ProbeCoverageInfo> {

	/** The name of the probe coverage index. */
	public static final String INDEX_NAME = "probe-coverage";

	/** Constructor. */
	public ProbeCoverageIndex(IStore store) {
		// The index adds no state of its own; compression and branching come from the annotation
		// options.
		super(store);
	}
}
