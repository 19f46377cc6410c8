// Stand-in for the host engine's org.solmerio.engine.index.repository.filesystem.FileSystemCacheIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.repository.filesystem;

/** Stand-in for the engine's FileSystemCacheIndex. */
public class FileSystemCacheIndex {
}
