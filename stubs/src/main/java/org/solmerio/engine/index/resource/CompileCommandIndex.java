// Stand-in for the host engine's org.solmerio.engine.index.resource.CompileCommandIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The compile commands of C/C++ files (from compilation databases), by uniform path. */
@Index(name = "compile-commands")
public class CompileCommandIndex extends SerializationBasedValueIndexBase<CompilationCommand> implements IProjectIndex {

	/** Creates the index on the store. */
	public CompileCommandIndex(IStore store) {
		super(store);
	}

	/** Stores the commands of the paths. */
	public void putCommands(PairList<String, CompilationCommand> pathsAndCommands) throws StorageException {
		setValues(pathsAndCommands);
	}

	/** Removes the commands of the paths. */
	public void removeCommands(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
