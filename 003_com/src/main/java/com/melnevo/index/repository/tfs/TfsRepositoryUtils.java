package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

import java.util.ArrayList;
import java.util.List;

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
		if (!branchingEnabled) {
			return pathSuffix;
		}
		return getBranchBasePath(pathSuffix + defaultBranchName, branchPathSuffix);
	}

	/** Returns the analyzed folder of a branch: the branch folder and the branch path suffix (if any) below it. */
	public static String getBranchBasePath(String branchPath, String branchPathSuffix) {
		String basePath = StringUtils.ensureEndsWith(branchPath, SEPARATOR);
		if (StringUtils.isEmpty(branchPathSuffix)) {
			return basePath;
		}
		return StringUtils.ensureEndsWith(basePath + StringUtils.stripPrefix(branchPathSuffix, SEPARATOR), SEPARATOR);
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
		for (Item item : client.getItems(StringUtils.stripSuffix(folder, SEPARATOR), versionSpec, RecursionType.FULL)
				.getItems()) {
			if (item.getItemType() == ItemType.FILE && item.getServerItem().startsWith(folder)) {
				files.add(item.getServerItem().substring(folder.length()));
			}
		}
		return files;
	}
}
