/*
 * Stores backup archives as one object in an S3-compatible bucket and reads, lists and deletes
 * them again. The constructor parses the URI once into the endpoint, bucket and key, picks
 * credentials, and builds a single client that every later call shares. Writing goes through a 5
 * MB buffer into an inner stream that opens a multi-part upload when it is created, sends one part
 * per buffer flush and completes the upload on close. Listing and bulk deletion work on other
 * objects in the same bucket whose keys share the backup prefix.
 */
package com.melnevo.index.backup.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Writes backups to an Amazon S3 bucket. */
public class S3BackupTarget extends ReadCachedBackupTargetBase {

	/** The S3 client. */
	private final AmazonS3Client client;

	/** The bucket to upload to. */
	private final String bucket;

	/** The key to upload within the bucket. */
	private final String key;

	/**
	 * Creates a new S3 backup target.
	 * 
	 * @param uri
	 *            the URI of the backup file to create in S3.
	 * @param externalCredentialsIndex
	 *            the external credentials index.
	 */
	public S3BackupTarget(URI uri, ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(uri);
		// The endpoint comes from the parsed URI, so the same class can talk to any S3-compatible
		// server, not only the default service.
		client = new AmazonS3Client(createCredentials(parsedUri, externalCredentialsIndex))
				.withEndpoint(parsedUri.getEndpoint());
		// Path-style access puts the bucket in the request path rather than the host name, and
		// chunked encoding is turned off for uploads.
		client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
		bucket = parsedUri.getBucket();
		key = parsedUri.getKey();
	}

	/**
	 * Credentials given in the URI win; next comes an external-credentials entry whose uri equals
	 * the endpoint exactly; anything else falls back to anonymous access.
	 */
	private static AWSCredentials createCredentials(S3UriParser.ParsedUri parsedUri,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {

		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			return new BasicAWSCredentials(parsedUri.getAccessKey(), parsedUri.getSecretKey());
		}
		if (externalCredentialsIndex != null) {
			ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(parsedUri.getEndpoint());
			// The lookup result is used only if its uri matches the endpoint string exactly, so an
			// entry stored for a different URI is ignored.
			if (externalCredentials != null && parsedUri.getEndpoint().equals(externalCredentials.uri)) {
				return new BasicAWSCredentials(externalCredentials.username, externalCredentials.password);
			}
		}
		// no credentials found for URI -> anonymous access
		return new AnonymousAWSCredentials();
	}

	@Override
	public String validate() {
		// Null reports no validation problem, so an S3 target always passes validation here.
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Creating this stream already starts the multi-part upload, so an S3 failure shows up
		// here as an IOException before any data is written.
		S3MultiPartOutputStream s3MultiPartStream = new S3MultiPartOutputStream();
		// 5 MB buffer, the minimum size of a non-final part in S3 multi-part uploads
		return new FilterOutputStream(new BufferedOutputStream(s3MultiPartStream, 5242880)) {

			@Override
			public void flush() {
				// ignored, so parts are only uploaded when the buffer is full or on close
			}

			@Override
			public void close() throws IOException {
				// Flushing first sends the last, possibly smaller, buffered part. Closing the
				// buffered stream then closes the multi-part stream, which completes the upload.
				try (OutputStream ostream = out) {
					out.flush();
				}
			}
		};
	}

	/** An output stream which uploads the written stream via multi-part uploads. */
	private final class S3MultiPartOutputStream extends OutputStream {

		/**
		 * The S3 id for associating the multipart upload requests with this
		 * output stream.
		 */
		private final String uploadId;

		/** The ETags of the uploaded parts. */
		private final List<PartETag> eTags = new ArrayList<>();

		/** The current part number. */
		private int currentPart = 1;

		/** Creates a new output stream and initiates a multi-part upload. */
		private S3MultiPartOutputStream() throws IOException {
			try {
				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket, key)
						.withObjectMetadata(createObjectMetadata());
				// The returned upload id ties every later part and the completion request to this
				// one upload.
				InitiateMultipartUploadResult result = client.initiateMultipartUpload(request);
				uploadId = result.getUploadId();
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		private ObjectMetadata createObjectMetadata() {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentType("application/zip");
			return metadata;
		}

		@Override
		public void write(int b) {
			// The buffered stream above passes data down only as whole arrays, so a single-byte
			// write means the stream is being used in an unexpected way.
			CCSMAssert.fail("Expecting BufferedOutputStream to only call write(byte[], int, int)");
		}

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			try {
				// Each call uploads the given slice as one part under the current number. Numbers
				// start at 1 and go up by one, so the first flushed buffer is part 1 and the next
				// is part 2.
				UploadPartRequest request = new UploadPartRequest().withBucketName(bucket).withKey(key)
						.withUploadId(uploadId).withPartNumber(currentPart).withPartSize(length)
						.withInputStream(new ByteArrayInputStream(data, offset, length)).withLastPart(true);
				UploadPartResult result = client.uploadPart(request);
				// ETags are kept in upload order because completing the upload needs the full list
				// of parts.
				eTags.add(result.getPartETag());
				currentPart++;
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void close() throws IOException {
			try {
				// Completion joins all parts recorded so far into the final object at bucket/key.
				CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(bucket, key, uploadId,
						eTags);
				client.completeMultipartUpload(request);
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}
	}

	@Override
	public void deleteBackupFile() {
		client.deleteObject(bucket, key);
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		String backupIdentifierPrefix = backupLocationInfo.getBackupIdentifierPrefix();

		String filenamePrefix = backupIdentifierPrefix
				.substring(backupIdentifierPrefix.lastIndexOf(bucket) + bucket.length() + 1);

		// Each object key becomes a backup identifier, paired with its last-modified time in
		// milliseconds. Only keys with the same suffix as this instance are kept.
		return client.listObjects(bucket, filenamePrefix).getObjectSummaries().stream()
				.map(summary -> new BackupInfo(summary.getKey(), summary.getLastModified().getTime()))
				.filter(backupLocationInfo::hasSameSuffixAsCurrentMelnevoInstance).collect(Collectors.toList());
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// The backup identifiers are used directly as object keys, matching how they were built
		// when listing. All of them are removed in one bulk request.
		List<DeleteObjectsRequest.KeyVersion> backupKeysToDelete = CollectionUtils.map(backupInfos,
				backupInfo -> new DeleteObjectsRequest.KeyVersion(backupInfo.getBackupIdentifier()));

		client.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(backupKeysToDelete));
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		try {
			GetObjectRequest request = new GetObjectRequest(bucket, key);
			// The whole object is downloaded into the given file; SDK failures are rethrown as
			// IOException.
			client.getObject(request, temporaryFile);
		} catch (AmazonClientException e) {
			throw new IOException(e);
		}
	}

}
