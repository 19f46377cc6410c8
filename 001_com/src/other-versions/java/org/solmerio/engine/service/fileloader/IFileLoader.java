package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * A service that take a path to a linked file and returns the path to a local
 * file that was downloaded from the linked file.
 */
public interface IFileLoader {

	/**
	 * Return a local file which was downloaded from the
	 * provided link file.
	 */
	public String loadFile(File sourceFile, IndexLayer indexLayer, ILockProvider lockProvider)
			throws IOException;
	
}
