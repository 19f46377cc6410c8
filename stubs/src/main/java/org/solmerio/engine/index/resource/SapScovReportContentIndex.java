// Stand-in for the host engine's org.solmerio.engine.index.resource.SapScovReportContentIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The uploaded SAP coverage (scov) reports. */
public class SapScovReportContentIndex extends ReportContentIndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public SapScovReportContentIndex(IStore store) {
		super(store);
	}
}
