// Stand-in for the host engine's org.solmerio.engine.service.resource.ICodeLinkProvider (not part of this program): only the members this program calls.
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Links the tokens of a formatted element to the code they refer to (e.g. declarations). */
public interface ICodeLinkProvider {

	/** Adds the links of the element's tokens, reading the project's indexes at the history access option. */
	void registerLinks(FormattedTokenElementInfo targetInfo, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException;
}
