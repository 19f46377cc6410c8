/*
 * Describes an S3 repository connector for project configuration: it exposes bucket, key prefix
 * and included/excluded key pattern options, checks them, and writes them as block parameters on
 * the trigger. validate first requires a bucket name and then defers to the base class.
 * checkConnection probes the store with real credentials and turns S3 and SDK errors into readable
 * ConnectorValidationException messages. The archive and commit-resolution-cache indexes are
 * created and renamed under names derived from repositoryIdentifier, and the change retriever and
 * content updater blocks are named by their class names.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.amazonaws.SdkBaseException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.ClientProtocolException;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link org.solmerio.engine.index.repository.IRepositoryConnectorDescriptor} implementation for S3 repositories.
 */
public class S3RepositoryConnectorDescriptor extends ArtifactStoreRepositoryConnectorDescriptorBase {

	/** The name of the bucket to read data from. */
	public static final String BUCKET_OPTION = "Bucket";

	/** The prefixes to use when retrieving objects. */
	public static final String KEY_PREFIXES_OPTION = "Key Prefixes";

	/**
	 * Ant patterns of keys to find archive files. Multiple patterns may be separated by comma or newline.
	 */
	public static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";

	/**
	 * Ant patterns of keys to exclude.
	 */
	public static final String EXCLUDED_KEYS_PATTERN_OPTION = "Excluded Key Patterns";

	/** The bucket name */
	@ConfigExposed(name = BUCKET_OPTION, description = "The name of the bucket to read the data from.")
	private String bucketName;

	/** The key prefixes */
	@ConfigExposed(name = KEY_PREFIXES_OPTION, description = "Strings indicating the prefixes to be used when fetching keys from the bucket. Separate multiple strings with a comma.")
	private List<String> keyPrefixes = new ArrayList<>();

	/** Included keys */
	@ConfigExposed(name = INCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns describing the keys to be used for finding archive files from the bucket. "
			+ "Supported wildcards are '*' and '?'. "
			+ "Separate multiple patterns with comma or newline.")
	private List<String> includedKeyPatterns = new ArrayList<>(List.of("*.zip"));

	/** Excluded keys */
	@ConfigExposed(name = EXCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns describing the keys to be excluded from the bucket. Keys will be matched case-insensitively.")
	private List<String> excludedKeyPatterns = new ArrayList<>();

	/** Constructor. */
	public S3RepositoryConnectorDescriptor() {
		super(ERepositoryConnector.S3, "master");
		// This runs after super returns, by which point the field initialisers above have run, so
		// the default "*.zip" include pattern and the empty lists are already in place.
		autoExpose();

		// there is no concept of path suffix for S3
		hideOption("Path suffix");
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The base parameters are written first, then the four S3 values follow under their own
		// block parameter names, with the lists going through addBlockParameters.
		super.setCommonParameters(trigger, proxy);

		trigger.addBlockParameter("bucket-name", bucketName);
		trigger.addBlockParameters("key-include-pattern", includedKeyPatterns);
		trigger.addBlockParameters("key-exclude-pattern", excludedKeyPatterns);
		trigger.addBlockParameters("key-prefix", keyPrefixes);
	}

	/** {@inheritDoc} */
	@Override
	protected void createArchiveIndex(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both index names derive from repositoryIdentifier; for example, identifier "repo1"
		// yields the cache index "repo1-s3-commit-resolution-cache". renameArchiveIndex must
		// produce exactly the same names.
		proxy.createProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(repositoryIdentifier));
		proxy.createProjectIndex(S3CommitResolutionCacheIndex.class,
				repositoryIdentifier + "-s3-commit-resolution-cache");
	}

	/** {@inheritDoc} */
	@Override
	protected void renameArchiveIndex(TriggerBuilder trigger) {
		// Maps the generic index names used by the trigger onto the per-repository names that
		// createArchiveIndex creates.
		trigger.renameIndex("s3-archive-content", S3ArchiveIndex.createIndexName(repositoryIdentifier));
		trigger.renameIndex("s3-commit-resolution-cache", repositoryIdentifier + "-s3-commit-resolution-cache");
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// A missing bucket name is rejected before the base class validation runs, so it is
		// reported ahead of any problem found there.
		if (StringUtils.isEmpty(bucketName)) {
			throw new ConnectorValidationException("Bucket name not provided!");
		}
		super.validate();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// Builds a client from the descriptor's url, username and password. Credentials are
		// checked first, so a credentials failure is reported before any request reaches the
		// bucket.
		SimpleS3Client client = new SimpleS3Client(url, username, password);
		try {
			client.validateCredentials();
		} catch (ConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
		try {
			// Asking for zero keys makes this a cheap probe: it succeeds only if the bucket exists
			// and the credentials may list it, and no object data is transferred.
			ListObjectsRequest objectsRequest = new ListObjectsRequest().withBucketName(bucketName).withMaxKeys(0);
			client.createAmazonS3Client().listObjects(objectsRequest);
		} catch (AmazonS3Exception exception) {
			String validationExceptionMessage;
			// A 403 and a 404 get an explanatory prefix, while any other status leaves only the S3
			// error message. For example, a 404 on bucket "logs" reads "Bucket 'logs' does not
			// exist. Details: " followed by the S3 text.
			switch (exception.getStatusCode()) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				validationExceptionMessage = "The user may not have access to the bucket or doesn't have sufficient permissions. Details: ";
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				validationExceptionMessage = "Bucket '" + bucketName + "' does not exist. Details: ";
				break;
			default:
				validationExceptionMessage = "";
				break;
			}
			throw new ConnectorValidationException(validationExceptionMessage + exception.getErrorMessage());
		} catch (SdkBaseException | IllegalStateException exception) {
			// Only a protocol-level cause with some non-null message in its cause chain gets the
			// short message. Every other SDK or state failure falls through to the stack-trace
			// message below.
			if (exception.getCause() instanceof ClientProtocolException) {
				Optional<String> message = ExceptionUtils.getFirstNonNullCauseMessage(exception.getCause());
				if (message.isPresent()) {
					throw new ConnectorValidationException("Connection failed to validate: " + message.get());
				}
			}
			throw new ConnectorValidationException(
					"Validation failed, but could not determine a useful message. Please provide the stacktrace to the Melnevo support team to improve the error messages in the future: "
							+ ExceptionUtils.getStacktraceAsString(exception));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryOrBucketName() {
		return bucketName;
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// The fully qualified class names identify which blocks perform change retrieval and
		// content updates for S3.
		return S3ChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return S3ContentUpdater.class.getName();
	}

	/** Utility method to set the bucket name for unit tests */
	@VisibleForTesting
	void setBucketNameForTesting(String bucketName) {
		this.bucketName = bucketName;
	}
}
