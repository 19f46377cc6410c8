// Stand-in for the host engine's org.solmerio.engine.index.core.ProjectIndex (not part of this program): only the members this program calls.
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/** The projects of the instance, stored by internal id, resolvable by each of their public ids. */
@Index(name = ProjectIndex.NAME, options = EStorageOption.BACKUP)
public class ProjectIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String NAME = "projects";

	/** Creates the index on the given store. */
	public ProjectIndex(IStore store) {
		super(store);
	}

	/** Stores the project, replacing an earlier entry with the same internal id. */
	public void putProject(ProjectInfo projectInfo) throws StorageException {
		store.putWithString(projectInfo.getInternalId().asText(), StorageUtils.serialize(projectInfo));
	}

	/** Removes the project. */
	public void removeProject(InternalProjectId internalId) throws StorageException {
		store.removeWithString(internalId.asText());
	}

	/** Returns all projects. */
	public List<ProjectInfo> getAllProjectInfos() throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith("");
		List<ProjectInfo> result = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			result.add(StorageUtils.deserialize(entries.getSecond(i)));
		}
		return result;
	}

	/** Returns the primary public ids of all projects. */
	public List<PublicProjectId> getAllPrimaryPublicProjectIds() throws StorageException {
		List<PublicProjectId> result = new ArrayList<>();
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			result.add(projectInfo.getPrimaryPublicId());
		}
		return result;
	}

	/** Returns the project with the internal id, if there is one. */
	public Optional<ProjectInfo> getProjectWithoutPublicIdResolution(InternalProjectId internalId)
			throws StorageException {
		byte[] value = store.getWithString(internalId.asText());
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(StorageUtils.deserialize(value));
	}

	/** Returns the project with the public id, if there is one. */
	public Optional<ProjectInfo> tryResolveProject(PublicProjectId publicId) throws StorageException {
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			if (projectInfo.getPublicIds().contains(publicId)) {
				return Optional.of(projectInfo);
			}
		}
		return Optional.empty();
	}

	/** Returns the project with the public id, or {@code null}. */
	public ProjectInfo resolveProject(PublicProjectId publicId) throws StorageException {
		return tryResolveProject(publicId).orElse(null);
	}

	/** Returns the name of the project with the public id, or {@code null} if there is no such project. */
	public String findProjectName(PublicProjectId publicId) throws StorageException {
		return tryResolveProject(publicId).map(ProjectInfo::getName).orElse(null);
	}

	/** Returns the project with the internal id, or {@code null}. */
	public ProjectInfo resolveProject(InternalProjectId internalId) throws StorageException {
		return getProjectWithoutPublicIdResolution(internalId).orElse(null);
	}

	/** Returns the project with the public id, or {@code null}. */
	public ProjectInfo resolveProject(String publicId) throws StorageException {
		return resolveProject(new PublicProjectId(publicId));
	}

	/** Returns the internal id of the project with the public id; fails if there is none. */
	public InternalProjectId resolveToInternalId(PublicProjectId publicId) throws StorageException {
		return tryResolveProject(publicId)
				.orElseThrow(() -> new StorageException("Project not found: " + publicId)).getInternalId();
	}

	/**
	 * Returns the primary public ids of the projects that one of the patterns (regular expressions on any of the
	 * public ids) matches.
	 */
	public Collection<String> resolvePatterns(List<String> patterns) throws StorageException {
		Collection<String> result = new LinkedHashSet<>();
		for (String patternText : patterns) {
			Pattern pattern = Pattern.compile(patternText);
			for (ProjectInfo projectInfo : getAllProjectInfos()) {
				if (projectInfo.getPublicIds().stream().anyMatch(id -> pattern.matcher(id.asText()).matches())) {
					result.add(projectInfo.getPrimaryPublicId().asText());
				}
			}
		}
		return result;
	}

	/** Returns the internal ids of all projects. */
	public List<InternalProjectId> getAllInternalProjectIds() throws StorageException {
		List<InternalProjectId> result = new ArrayList<>();
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			result.add(projectInfo.getInternalId());
		}
		return result;
	}

	/** Returns the keys of the index: the internal ids of all projects as text. */
	public List<String> getAllKeys() throws StorageException {
		List<String> result = new ArrayList<>();
		for (ProjectInfo projectInfo : getAllProjectInfos()) {
			result.add(projectInfo.getInternalId().asText());
		}
		return result;
	}
}
