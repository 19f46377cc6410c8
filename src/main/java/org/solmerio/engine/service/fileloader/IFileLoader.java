package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/** File loader interface. */
public interface IFileLoader {

	/**
	 * Parses a file and returns it as a string (or a lightweight representation
	 * of the file) that can be serialized.
	 */
	String loadFile(File file, IndexLayer latestIndexLayer,
			ILockProvider lockProvider, InstanceConfiguration ic)
			throws IOException;

}
