// Stand-in for the host engine's org.solmerio.engine.index.resource.GeneralReportContentIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.IStore;

/** The uploaded external analysis reports of all formats (except those kept in their own index). */
public class GeneralReportContentIndex extends ReportContentIndexBase implements IProjectIndex {

	/** Creates the index on the given store. */
	public GeneralReportContentIndex(IStore store) {
		super(store);
	}
}
