/*
 * Reads, writes, lists and deletes backups stored as objects in an S3-compatible bucket, with the
 * endpoint, bucket, key and optional keys parsed from the target URI. Writes go through a
 * multipart upload: the returned stream buffers 5 MiB, hands each full buffer to an inner stream
 * that uploads it as one part and keeps its ETag, and closing completes the upload from those
 * tags. Reads download the object into a temporary file supplied by the read-caching base class.
 * Listing keeps objects under the location's prefix that the location info accepts, and bulk
 * deletion removes the given backups in one request.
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

/**
 * Backup target for Amazon S3 or API compatible systems.
 */
public class S3BackupTarget extends ReadCachedBackupTargetBase {

	private final AmazonS3Client client;

	private final String bucket;

	private final String key;

	public S3BackupTarget(URI uri, ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(uri);
		client = new AmazonS3Client(createCredentials(parsedUri, externalCredentialsIndex)).withEndpoint(
				parsedUri.getEndpoint());
		// Path-style access addresses the bucket in the URL path rather than as part of the
		// endpoint's host name, and chunked encoding is turned off for uploads.
		client.setS3ClientOptions(
				S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());

		bucket = parsedUri.getBucket();
		key = parsedUri.getKey();
	}

	/**
	 * Credentials are chosen in this order: access and secret key both present in the URI, then
	 * index credentials stored for the endpoint whose uri equals it exactly, else anonymous
	 * access. A URI carrying only one of the two keys falls through to the index.
	 */
	private static AWSCredentials createCredentials(S3UriParser.ParsedUri parsedUri, ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		if (parsedUri.getAccessKey() != null && parsedUri.getSecretKey() != null) {
			// Credentials from URI
			return new BasicAWSCredentials(parsedUri.getAccessKey(), parsedUri.getSecretKey());
		} else if (externalCredentialsIndex != null) {
			ExternalCredentials externalCredentials = externalCredentialsIndex.getExternalCredentials(
					parsedUri.getEndpoint());
			if (externalCredentials != null && parsedUri.getEndpoint().equals(externalCredentials.uri)) {
				// Credentials from index
				return new BasicAWSCredentials(externalCredentials.username, externalCredentials.password);
			}
		}
		// No credentials, use anonymous
		return new AnonymousAWSCredentials();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// The anonymous FilterOutputStream forwards array writes byte by byte, so the buffer fills
		// to exactly 5 MiB before each flush, and every part but the last has that size.
		S3MultiPartOutputStream s3MultiPartStream = new S3MultiPartOutputStream();
		// Buffer of 5 MiB, so each uploaded part has at least that size
		return new FilterOutputStream(new BufferedOutputStream(s3MultiPartStream,
				5242880)) {
			@Override
			public void flush() {
				// Don't propagate flushes, so the data stays buffered
				// until the stream is closed
			}

			@Override
			public void close() throws IOException {
				// Flushes the buffered remainder as the final part; try-with-resources then closes
				// the buffered stream, which closes the multipart stream and so completes the
				// upload.
				try (OutputStream ostream = out) {
					out.flush();
				}
			}
		};
	}

	/**
	 * Each array write becomes one uploaded part whose ETag is kept in order for completion. The
	 * upload id is fixed in the constructor, so creating an instance already starts the multipart
	 * upload on the server.
	 */
	private final class S3MultiPartOutputStream extends OutputStream {
		private final String uploadId;
		private final List<PartETag> eTags = new ArrayList<>();
		/**
		 * Starts at 0 and rises by one only after a part upload returns.
		 */
		private int currentPart = 0;

		private S3MultiPartOutputStream() throws IOException {
			try {
				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucket,
						key).withObjectMetadata(createObjectMetadata());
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

		/**
		 * Single bytes are never expected here, because the BufferedOutputStream in front passes
		 * only buffer ranges downward.
		 */
		@Override
		public void write(int b) {
			CCSMAssert.fail("Expecting BufferedOutputStream to only call " +
					"write(byte[], int, int)");
		}

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			try {
				// The part size equals the chunk length, and the bytes are read straight from the
				// caller's array range by the ByteArrayInputStream.
				UploadPartRequest request = new UploadPartRequest().withBucketName(bucket).withKey(key)
						.withUploadId(uploadId).withPartNumber(currentPart).withPartSize(length)
						.withInputStream(new ByteArrayInputStream(data, offset, length)).withLastPart(true);
				UploadPartResult result = client.uploadPart(request);
				eTags.add(result.getPartETag());

				currentPart++;
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void close() throws IOException {
			// Sends every ETag gathered so far; a stream closed without any write reaches here
			// with an empty list.
			try {
				CompleteMultipartUploadRequest request = new CompleteMultipartUploadRequest(
						bucket, key, uploadId, eTags);
				client.completeMultipartUpload(request);
			} catch (AmazonClientException e) {
				throw new IOException(e);
			}
		}
	}

	@Override
	public void deleteBackupFile() {
		// Removes only the object at this target's key, leaving other backups in the bucket in
		// place.
		client.deleteObject(bucket, key);
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// Lists objects whose key starts with the location's prefix, turns each into a BackupInfo
		// holding the key and the last-modified time in milliseconds, and keeps those accepted by
		// isBackupsOfCurrentMelnevoInstance.
		return client.listObjects(bucket, backupLocationInfo.getBackupIdentifierPrefix()).getObjectSummaries().stream()
						 .map(summary -> new BackupInfo(summary.getKey(), summary.getLastModified().getTime()))
						 .filter(backupLocationInfo::isBackupsOfCurrentMelnevoInstance).collect(Collectors.toList());
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// Each backup identifier is used directly as an object key, and all of them are deleted in
		// one batch request against this target's bucket.
		List<DeleteObjectsRequest.KeyVersion> backupKeysToDelete = CollectionUtils
				.map(backupInfos, backupInfo -> new DeleteObjectsRequest.KeyVersion(backupInfo.getBackupIdentifier()));
		client.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(backupKeysToDelete));
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// Downloads the whole object into the given file, wrapping client errors as IOException in
		// the same way the upload paths do.
		try {
			GetObjectRequest request = new GetObjectRequest(bucket, key);
			client.getObject(request, temporaryFile);
		} catch (AmazonClientException e) {
			throw new IOException(e);
		}
	}
}
