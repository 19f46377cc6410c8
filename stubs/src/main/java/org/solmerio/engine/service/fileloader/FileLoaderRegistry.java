// Stand-in for the host engine's org.solmerio.engine.service.fileloader.FileLoaderRegistry (not part of this program): only the members this program calls.
package org.solmerio.engine.service.fileloader;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the file loader registered for each file extension and hands out a new instance of it. */
public class FileLoaderRegistry {

	/** The single instance. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** The loader classes by extension (without the leading dot, lower case). */
	private final Map<String, Class<? extends IFileLoader>> loaders = new ConcurrentHashMap<>();

	/** Returns the single instance. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the loader for files with the extension (without the leading dot); a later registration wins. */
	public void registerFileLoader(String extension, Class<? extends IFileLoader> loaderClass) {
		loaders.put(extension.toLowerCase(), loaderClass);
	}

	/** Returns a new instance of the loader registered for the extension of the file name, if there is one. */
	public Optional<IFileLoader> getFileLoader(String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		Class<? extends IFileLoader> loaderClass = loaders.get(extension);
		if (loaderClass == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(loaderClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create file loader " + loaderClass.getName(), e);
		}
	}

	/** Returns the registered extensions and loader classes. */
	public Map<String, Class<? extends IFileLoader>> getFileLoaders() {
		return Map.copyOf(loaders);
	}
}
