// Stand-in for the host engine's org.solmerio.lib.commons.resources.Resource (not part of this program): only the members this program calls.
package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;

/**
 * A class path resource, located relative to a context class (as {@link Class#getResource(String)} does; a path that
 * starts with "/" is absolute).
 */
public final class Resource {

	/** The class the path is relative to. */
	private final Class<?> contextClass;

	/** The path of the resource. */
	private final String path;

	private Resource(Class<?> contextClass, String path) {
		this.contextClass = contextClass;
		this.path = path;
	}

	/** Returns the resource at the path relative to the class; fails if there is none. */
	public static Resource of(Class<?> contextClass, String path) {
		if (!exists(contextClass, path)) {
			throw new ResourceException("Resource not found: " + path + " (relative to " + contextClass.getName() + ")");
		}
		return new Resource(contextClass, path);
	}

	/** Returns the resource at the path relative to the class, if there is one. */
	public static Optional<Resource> asOptional(Class<?> contextClass, String path) {
		if (!exists(contextClass, path)) {
			return Optional.empty();
		}
		return Optional.of(new Resource(contextClass, path));
	}

	/** Returns whether there is a resource at the path relative to the class. */
	public static boolean exists(Class<?> contextClass, String path) {
		return contextClass.getResource(path) != null;
	}

	/** Returns the file name of the resource (the last segment of its path). */
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Returns whether the file name ends with the extension (given with or without the dot), ignoring case. */
	public boolean hasExtension(String extension) {
		String suffix = extension.startsWith(".") ? extension : "." + extension;
		return getName().toLowerCase().endsWith(suffix.toLowerCase());
	}

	/** Opens the resource for reading; the caller closes the stream. */
	public InputStream getAsStream() {
		InputStream stream = contextClass.getResourceAsStream(path);
		if (stream == null) {
			throw new ResourceException("Resource not found: " + path);
		}
		return stream;
	}

	/** Returns the content of the resource as UTF-8 text. */
	public String getContent() {
		try (InputStream stream = getAsStream()) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw ResourceException.newLoadFailed(this, e);
		}
	}

	/** Returns the lines of the resource's UTF-8 text. */
	public List<String> getLines() {
		return getContent().lines().toList();
	}

	/** Copies the resource to the file (replacing it). */
	public void copyTo(File file) throws IOException {
		try (InputStream stream = getAsStream()) {
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Copies the resource to a new temporary file (deleted on exit) and returns that file. */
	public File getAsTmpFile() throws IOException {
		File file = File.createTempFile("resource-", "-" + getName());
		file.deleteOnExit();
		try (InputStream stream = getAsStream()) {
			Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}


	@Override
	public String toString() {
		return path + " (relative to " + contextClass.getName() + ")";
	}
}
