package com.melnevo.index.repository.artifact_store;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.http.client.utils.URIBuilder;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class implements core access of the artifact store client to JFrog
 * artifact storages.
 */
public abstract class SimpleArtifactStoreClientBase<T extends ArtifactStoreRepositoryInfoBase> {

	/** Timeout in milliseconds (10 minutes). */
	protected static final long TIMEOUT_MILLI_SECONDS = DateUtils.minutesToMilliseconds(10);

	/**
	 * Formats the ISO 8601 timestamp using either a 'Z' for UTC or an hour offset.
	 */
	protected static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/** Authentication user name. */
	private final String username;

	/** Authentication password. */
	private final String password;

	/** The base URL of the artifactory instance, e.g. http://localhost:8081/artifactory/. */
	private final String baseUrl;

	protected SimpleArtifactStoreClientBase(String baseUrl, String username, String password) {
		this.baseUrl = baseUrl;
		this.username = username;
		this.password = password;
	}

	/**
	 * Constructs an URI from the given URI suffix and the base URL.
	 */
	protected URI buildUri(String suffix) throws ProjectConfigurationException {
		try {
			URIBuilder builder = new URIBuilder(baseUrl);
			// The suffix is appended to the base URL's path as is, so the base path needs a
			// trailing slash if the suffix has no leading one.
			builder.setPath(builder.getPath() + suffix);
			return builder.build();
		} catch (URISyntaxException e) {
			throw new ProjectConfigurationException("Provided URI is invalid:" + e.getMessage(), e);
		}
	}

	/**
	 * Iterates over each entry of the given archive and calls the consumer.
	 */
	public abstract void forEachEntryInArchive(String name, String group, CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer) throws RepositoryException, StorageException, ProjectConfigurationException;

	/**
	 * Iterates over each artifact archive entry (zip|tar|tar.bz2|tbz2|tar.gz|tgz) and calls the consumer.
	 *
	 * @throws IOException                  if a problem occurs while reading the archive or the archive format was unknown.
	 * @throws StorageException             if a error occurred whilst consuming the entries.
	 */
	@VisibleForTesting
	public static void forEachEntryInArchiveStream(String itemQueryPath, InputStream entryContentIs, CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer) throws IOException, StorageException {
		// Archive type is chosen only by file extension, case-insensitively; the content is never
		// sniffed.
		String lowerCasePath = itemQueryPath.toLowerCase();
		if (lowerCasePath.endsWith(".zip")) {
			forEachEntryInZipStream(entryContentIs, consumer);
		} else if (lowerCasePath.endsWith(".tar")) {
			forEachEntryInTarStream(entryContentIs, consumer);
		} else if (StringUtils.endsWithOneOf(lowerCasePath, ".tar.bz2", ".tbz2")) {
			forEachEntryInTarStream(new BZip2CompressorInputStream(entryContentIs), consumer);
		} else if (StringUtils.endsWithOneOf(lowerCasePath, ".tar.gz", ".tgz")) {
			forEachEntryInTarStream(new GzipCompressorInputStream(entryContentIs), consumer);
		} else {
			// The stream is closed only on this path; in the other branches the try-with-resources
			// of the archive stream closes it.
			entryContentIs.close();
			throw new IOException("Unknown/unsupported archive file extension in archive " + itemQueryPath);
		}
	}

	private static void forEachEntryInZipStream(InputStream entryContentIs, CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer) throws IOException, StorageException {
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(entryContentIs)) {
			// Directory entries are skipped, so the consumer only sees file entries and reads
			// their content from the archive stream passed along.
			for (ZipArchiveEntry zipEntry = zis.getNextZipEntry(); zipEntry != null; zipEntry = zis.getNextZipEntry()) {
				if (!zipEntry.isDirectory()) {
					consumer.accept(zis, zipEntry);
				}
			}
		}
	}

	private static void forEachEntryInTarStream(InputStream uncompressedStream, CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer) throws IOException, StorageException {
		try (TarArchiveInputStream tarStream = new TarArchiveInputStream(uncompressedStream)) {
			for (TarArchiveEntry tarEntry = tarStream.getNextTarEntry(); tarEntry != null; tarEntry = tarStream.getNextTarEntry()) {
				if (!tarEntry.isDirectory()) {
					consumer.accept(tarStream, tarEntry);
				}
			}
		}
	}

	/** Find items in storage. */
	public List<ItemData> findItems(T repositoryInfo) throws RepositoryException, ProjectConfigurationException {
		return findItems(repositoryInfo, IProfilingMonitor.EMPTY);
	}

	/** Find items in storage. */
	public abstract List<ItemData> findItems(T repositoryInfo, IProfilingMonitor monitor) throws RepositoryException, ProjectConfigurationException;

	/** Makes sure an item is not duplicated, but rather only one item - with the oldest creation timestamp - is returned. */
	@VisibleForTesting
	public static List<ItemData> filterDuplicateItems(List<ItemData> items) {
		Map<String, ItemData> itemByFullPath = new HashMap<>();
		// Duplicates are detected by full path; on equal timestamps the item seen first wins.
		items.forEach(item -> itemByFullPath.merge(item.getFullPath(), item, (item1, item2) -> {
			if (item1.getCreationTimestamp() <= item2.getCreationTimestamp()) {
				return item1;
			} else {
				return item2;
			}
		}));
		// Result order follows the HashMap, not the input order.
		return new ArrayList<>(itemByFullPath.values());
	}

	/** Returns all branch names that exist for the configured project. */
	public abstract Set<String> fetchBranches(T repositoryInfoBase) throws RepositoryException, ProjectConfigurationException;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public static class ItemData {

		private static final String PATH_PROPERTY = "path";
		private static final String NAME_PROPERTY = "name";
		private static final String CREATED_PROPERTY = "created";

		/** Path inside repository. */
		@JsonProperty(PATH_PROPERTY)
		public final String path;

		/** Name. */
		@JsonProperty(NAME_PROPERTY)
		public final String name;

		/** Timestamp of file creation. */
		@JsonProperty(CREATED_PROPERTY)
		public final String created;

		/** The creation timestamp as epoch. */
		private long creationTimestamp = -1;

		/**
		 * Items without a "created" value keep a creation timestamp of -1.
		 */
		@JsonCreator
		public ItemData(@JsonProperty(PATH_PROPERTY) String path,
						@JsonProperty(NAME_PROPERTY) String name,
						@JsonProperty(CREATED_PROPERTY) String created) {
			this.path = path;
			this.name = name;
			this.created = created;
			if (created != null) {
				// The date must carry a 'Z' or an offset; a value without one makes the
				// constructor throw a DateTimeException.
				creationTimestamp = Instant.from(DATE_FORMATTER.parse(created)).toEpochMilli();
			}
		}

		/** Returns the creation timestamp as epoch. */
		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		/** Returns the full path. */
		public String getFullPath() {
			// Joins path and name with a slash; a null path or name appears as "null" in the
			// result.
			return path + "/" + name;
		}

		@Override
		public String toString() {
			return "ItemData{" +
					"path='" + path + '\'' +
					", name='" + name + '\'' +
					", created='" + created + '\'' +
					'}';
		}
	}

	/** Wrapper to deserialize the list. */
	public static class ItemQueryResultData {
		private static final String RESULTS_PROPERTY = "results";

		@JsonProperty(RESULTS_PROPERTY)
		public final List<ItemData> results;

		@JsonCreator
		public ItemQueryResultData(@JsonProperty(RESULTS_PROPERTY) List<ItemData> results) {
			this.results = results;
		}
	}

	/**
	 * Subclass for repository data response structure.
	 */
	public static class RepositoryData {

		/** Actual name of the repository. */
		public String key;
	}
}
