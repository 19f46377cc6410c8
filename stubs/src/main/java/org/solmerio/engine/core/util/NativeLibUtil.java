// Stand-in for the host engine's org.solmerio.engine.core.util.NativeLibUtil (not part of this program): only the members this program calls.
package org.solmerio.engine.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Handles the native libraries and tools shipped with the program (as resources beside a class). */
public class NativeLibUtil {

	/** The version of the program, part of the directories natives are extracted to; {@code null} until set. */
	private static volatile String melnevoVersion;

	/** Sets the version of the program, before any native library is extracted. */
	public static void initializeMelnevoVersion(String version) {
		melnevoVersion = version;
	}

	/** Extracts the resource directory of the name (beside the class) and returns the extracted directory. */
	public static File extractNativeLibs(Class<?> anchor, String name) throws IOException {
		return extractNativeLibs(anchor, name, name);
	}

	/** Extracts the resource directory at the path (relative to the class, or absolute) into a directory of the name. */
	public static File extractNativeLibs(Class<?> anchor, String resourcePath, String name) throws IOException {
		URL url = findResource(anchor, resourcePath);
		Path target = getTargetDirectory(name);
		if ("jar".equals(url.getProtocol())) {
			JarURLConnection connection = (JarURLConnection) url.openConnection();
			String prefix = connection.getEntryName() + "/";
			try (JarFile jar = connection.getJarFile()) {
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
						try (InputStream in = jar.getInputStream(entry)) {
							copy(in, target.resolve(entry.getName().substring(prefix.length())));
						}
					}
				}
			}
		} else {
			Path source = toPath(url);
			try (Stream<Path> files = Files.walk(source)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					try (InputStream in = Files.newInputStream(file)) {
						copy(in, target.resolve(source.relativize(file).toString()));
					}
				}
			}
		}
		return target.toFile();
	}

	/** Extracts the zip resource of the name (beside the class) and returns the directory it was extracted to. */
	public static File extractNativeZip(Class<?> anchor, String zipName) throws IOException {
		URL url = findResource(anchor, zipName);
		Path target = getTargetDirectory(zipName.replaceFirst("\\.zip$", ""));
		try (ZipInputStream zip = new ZipInputStream(url.openStream())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory()) {
					copy(zip, target.resolve(entry.getName()));
				}
			}
		}
		return target.toFile();
	}

	/** Returns the URL of the resource; fails if the program does not ship it. */
	private static URL findResource(Class<?> anchor, String path) throws IOException {
		URL url = anchor.getResource(path);
		if (url == null) {
			throw new IOException("The native resource '" + path + "' (beside " + anchor.getName()
					+ ") is not part of this installation");
		}
		return url;
	}

	/** Returns the directory natives of the name are extracted to. */
	private static Path getTargetDirectory(String name) {
		return Paths.get(System.getProperty("java.io.tmpdir"), "melnevo-natives-" + melnevoVersion, name);
	}

	/** Returns the path of a file URL. */
	private static Path toPath(URL url) throws IOException {
		try {
			return Paths.get(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException("Invalid resource URL " + url, e);
		}
	}

	/** Copies the stream to the file (replacing it), creating its directories. */
	private static void copy(InputStream in, Path file) throws IOException {
		Files.createDirectories(file.getParent());
		Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
	}
}
