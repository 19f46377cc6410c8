/*
 * Describes the S3 connector for project configuration. It exposes the bucket, key prefix and key
 * pattern options, checks that the bucket can be reached, and creates and renames the
 * per-connector indexes. It also copies the options into the step parameters that S3RepositoryInfo
 * reads and names the S3 change retriever and content updater as the blocks to run.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.amazonaws.SdkBaseException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.ClientProtocolException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Connector descriptor for Amazon S3 buckets */
public class S3RepositoryConnectorDescriptor extends ArtifactStoreRepositoryConnectorDescriptorBase {

	/** Option name of the bucket name */
	public static final String BUCKET_OPTION = "Bucket";

	/** Option name for the keys prefix */
	public static final String KEY_PREFIXES_OPTION = "Key Prefixes";

	/** Option name for the included keys pattern */
	public static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";

	/** Option name for the excluded keys pattern */
	public static final String EXCLUDED_KEYS_PATTERN_OPTION = "Excluded Key Patterns";

	/**
	 * Required: checkConnection rejects an empty value before sending any request.
	 */
	@ConfigExposed(name = BUCKET_OPTION, description = "The name of the bucket to read the data from.")
	private String bucketName;

	@ConfigExposed(name = KEY_PREFIXES_OPTION, description = "Strings indicating the prefixes to be used when " +
			"fetching keys from the bucket. Separate multiple strings with a comma.")
	private List<String> keyPrefixes = new ArrayList<>();

	/**
	 * When the option is not set, the list holds the single pattern "*.zip".
	 */
	@ConfigExposed(name = INCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns describing the keys to be used for" +
			" finding archive files from the bucket. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or " +
			"newline.")
	private List<String> includedKeyPatterns = new ArrayList<>(List.of("*.zip"));

	@ConfigExposed(name = EXCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns " +
			"describing the keys to be excluded from the bucket. Keys will be matched case-insensitively.")
	private List<String> excludedKeyPatterns = new ArrayList<>();

	/** {@link IConfigurationElement} constructor. */
	public S3RepositoryConnectorDescriptor() {
		super(ERepositoryConnector.S3, "master");
		autoExpose();
		hideOption("Path suffix");
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		super.setCommonParameters(trigger, proxy);
		// Each parameter name here must equal the @StepParameter name in S3RepositoryInfo, because
		// that is where the step reads the value back.
		trigger.addBlockParameter(S3RepositoryInfo.BUCKET_NAME, bucketName);
		trigger.addBlockParameters(S3RepositoryInfo.INCLUDED_KEY_PATTERN_PARAMETER, includedKeyPatterns);
		trigger.addBlockParameters(S3RepositoryInfo.EXCLUDED_KEY_PATTERN_PARAMETER, excludedKeyPatterns);
		trigger.addBlockParameters(S3RepositoryInfo.KEY_PREFIX_PARAMETER, keyPrefixes);
	}

	@Override
	protected void createArchiveIndex(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// For repositoryIdentifier "docs" this creates "docs-s3-archive-content" and
		// "docs-s3-commit-resolution-cache"; the maintenance trigger opens the first under the
		// same name through createIndexName.
		proxy.createProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(repositoryIdentifier));
		proxy.createProjectIndex(S3CommitResolutionCacheIndex.class, repositoryIdentifier + "-" + S3CommitResolutionCacheIndex.BASE_NAME);
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder trigger) {
		// Maps the base names used in S3RepositoryInfo's index access declarations to this
		// connector's own index names, which are the names createArchiveIndex creates.
		trigger.renameIndex(S3ArchiveIndex.BASE_NAME, S3ArchiveIndex.createIndexName(repositoryIdentifier));
		trigger.renameIndex(S3CommitResolutionCacheIndex.BASE_NAME, repositoryIdentifier + "-" + S3CommitResolutionCacheIndex.BASE_NAME);
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// Assigned only in the S3 error handler below, where it is put in front of the service's
		// error message.
		String validationExceptionMessage;
		if (StringUtils.isEmpty(bucketName)) {
			throw new ConnectorValidationException("Bucket name not provided!");
		}
		try {
			// Uses the url, username and password inherited from the base descriptor.
			SimpleS3Client simpleS3Client =
					new SimpleS3Client(url, username, password);

			// A listing limited to zero keys returns no objects but still requires the bucket to
			// exist and be readable, so it checks access at minimal cost.
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(bucketName).withMaxKeys(0);

			simpleS3Client.createAmazonS3Client().listObjects(listObjectsRequest);
		} catch (AmazonS3Exception exception) {
			// A 403 or 404 status gets an explanatory prefix; any other status keeps only the
			// service's own message.
			switch (exception.getStatusCode()) {
			case 403:
				validationExceptionMessage = "The user may not have access to the bucket or doesn't have sufficient " +
						"permissions. Details: ";
				break;
			case 404:
				validationExceptionMessage = "Bucket '" + bucketName + "' does not exist. Details: ";
				break;
			default:
				validationExceptionMessage = "";
			}
			throw new ConnectorValidationException(validationExceptionMessage + exception.getErrorMessage());
		} catch (SdkBaseException exception) {
			// Reached for SDK failures other than S3 service errors. AmazonS3Exception is a
			// subclass of SdkBaseException, so its handler above must come first or the code would
			// not compile.
			if (exception.getCause() instanceof ClientProtocolException) {
				Optional<String> message = ExceptionUtils.getFirstNonNullCauseMessage(exception.getCause());
				if (message.isPresent()) {
					throw new ConnectorValidationException("Connection failed to validate: " + message.get());
				}
			}
			// Fallback for every other SDK failure, including a protocol error with no cause
			// message: the full stack trace is placed in the validation message.
			throw new ConnectorValidationException("Validation failed, but could not determine a useful message. Please" +
					" provide the stacktrace to the Melnevo support team to improve the error messages in the future: " +
					ExceptionUtils.getStacktraceAsString(exception));
		}
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return bucketName;
	}

	/**
	 * Returns the configured list itself, not a copy.
	 */
	@Override
	protected List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	/**
	 * The block names are the fully qualified class names of the S3 change retriever and content
	 * updater.
	 */
	@Override
	protected String getChangeRetrieverBlockName() {
		return S3ChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return S3ContentUpdater.class.getName();
	}
}
