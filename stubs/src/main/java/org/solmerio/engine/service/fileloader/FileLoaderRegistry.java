// Stand-in for the host engine's org.solmerio.engine.service.fileloader.FileLoaderRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.service.fileloader;

/** Stand-in for the engine's FileLoaderRegistry. */
public class FileLoaderRegistry {
}
