package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Util class for handling C/C++ files. */
public class CppFileUtils {

	/**
	 * Writes the given element to the given directory and returns the system dependent path.
	 */
	public static String saveFile(BasicTokenElementInfo element, File codeDirectory) throws IOException {
		String uniformPath = element.getUniformPath();
		String systemDependentPath = makeOsSpecificPath(uniformPath);

		// The relative path resolves against codeDirectory, so the written tree mirrors the
		// uniform path structure under that directory.
		File targetFile = new File(codeDirectory, systemDependentPath);
		FileSystemUtils.writeFile(targetFile, element.getText(), FileSystemUtils.UTF8_ENCODING);
		return systemDependentPath;
	}

	/**
	 * {@link UniformPath} instances always use '/' as path separator. Converts given path to the system
	 * dependent separator.
	 */
	public static String makeOsSpecificPath(String uniformPath) {
		// Only '/' is replaced; on a system whose separator is '/', the path comes back unchanged.
		return uniformPath.replace('/', File.separatorChar);
	}
}
