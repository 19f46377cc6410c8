package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.lib.commons.string.StringUtils;

/** Helpers for the server paths of TFS (TFVC) repositories. */
public class TfsRepositoryUtils {

	/** Separates the parts of server paths. */
	public static final String SEPARATOR = "/";

	/**
	 * Returns the server folder whose files are analyzed: the path suffix (the project path, ending with "/") and, in
	 * branched mode, the default branch's folder and the branch path suffix below it.
	 */
	public static String getBasePath(String pathSuffix, String defaultBranchName, String branchPathSuffix,
			boolean branchingEnabled) {
		// Returned unchanged, so it must already end with "/".
		if (!branchingEnabled) {
			return pathSuffix;
		}
		// E.g. "$/Proj/", "main" and "src" give "$/Proj/main/src/".
		return getBranchBasePath(pathSuffix + defaultBranchName, branchPathSuffix);
	}

	/** Returns the analyzed folder of a branch: the branch folder and the branch path suffix (if any) below it. */
	public static String getBranchBasePath(String branchPath, String branchPathSuffix) {
		String basePath = StringUtils.ensureEndsWith(branchPath, SEPARATOR);
		if (StringUtils.isEmpty(branchPathSuffix)) {
			return basePath;
		}
		// A leading "/" on the suffix is stripped, so "/src" and "src" give the same folder.
		return StringUtils.ensureEndsWith(basePath + StringUtils.stripPrefix(branchPathSuffix, SEPARATOR), SEPARATOR);
	}

	/**
	 * Returns the folders (relative to the project path, ending with "/") in which branch folders are looked up: the
	 * lookup paths, or the project path itself if there are none.
	 */
	public static List<String> getBranchLookupFolders(String projectPath, List<String> branchLookupPaths) {
		String projectFolder = StringUtils.ensureEndsWith(projectPath, SEPARATOR);
		List<String> folders = new ArrayList<>();
		// Null or empty lookup paths mean the project folder itself.
		if (branchLookupPaths == null || branchLookupPaths.isEmpty()) {
			folders.add(projectFolder);
			return folders;
		}
		for (String lookupPath : branchLookupPaths) {
			folders.add(StringUtils.ensureEndsWith(projectFolder + StringUtils.stripPrefix(lookupPath, SEPARATOR),
					SEPARATOR));
		}
		return folders;
	}

	/** Returns the names of the branch folders (the folders directly in the lookup folders) in the latest version. */
	public static Set<String> listBranchNames(String projectPath, List<String> branchLookupPaths,
			VersionControlClient client) {
		Set<String> branchNames = new TreeSet<>();
		for (String folder : getBranchLookupFolders(projectPath, branchLookupPaths)) {
			for (Item item : client.getItems(StringUtils.stripSuffix(folder, SEPARATOR), LatestVersionSpec.INSTANCE,
					RecursionType.ONE_LEVEL).getItems()) {
				String serverItem = item.getServerItem();
				// The length check drops the lookup folder itself; startsWith drops items outside
				// it.
				if (item.getItemType() == ItemType.FOLDER && serverItem.length() > folder.length()
						&& serverItem.startsWith(folder)) {
					// E.g. "$/Proj/dev" in "$/Proj/" gives "dev".
					branchNames.add(serverItem.substring(folder.length()));
				}
			}
		}
		return branchNames;
	}

	/**
	 * Returns the branch whose folder contains the server path: the first path segment below one of the lookup
	 * folders, if the path lies below one.
	 */
	public static Optional<String> findBranchName(String serverPath, String projectPath,
			List<String> branchLookupPaths) {
		// The first lookup folder containing the path decides, e.g.
		// "$/Proj/branches/dev/src/A.java" with lookup path "branches" gives "dev".
		for (String folder : getBranchLookupFolders(projectPath, branchLookupPaths)) {
			if (serverPath.startsWith(folder) && serverPath.length() > folder.length()) {
				String rest = serverPath.substring(folder.length());
				int separatorIndex = rest.indexOf(SEPARATOR);
				return Optional.of(separatorIndex < 0 ? rest : rest.substring(0, separatorIndex));
			}
		}
		return Optional.empty();
	}

	/** Returns the paths (relative to the base path) of all files below the base path in the latest version. */
	public static List<String> listFilesForRepositoryPath(String basePath, VersionControlClient client) {
		return listFiles(basePath, client, null);
	}

	/**
	 * Returns the paths (relative to the base path) of all files below the base path in the version (the latest
	 * version if it is {@code null}).
	 */
	public static List<String> listFiles(String basePath, VersionControlClient client, VersionSpec version) {
		String folder = StringUtils.ensureEndsWith(basePath, SEPARATOR);
		List<String> files = new ArrayList<>();
		VersionSpec versionSpec = version;
		if (versionSpec == null) {
			versionSpec = LatestVersionSpec.INSTANCE;
		}
		// Full recursion lists the whole tree; only files strictly below the folder are kept,
		// relative to it.
		for (Item item : client.getItems(StringUtils.stripSuffix(folder, SEPARATOR), versionSpec, RecursionType.FULL)
				.getItems()) {
			if (item.getItemType() == ItemType.FILE && item.getServerItem().startsWith(folder)) {
				files.add(item.getServerItem().substring(folder.length()));
			}
		}
		return files;
	}
}
