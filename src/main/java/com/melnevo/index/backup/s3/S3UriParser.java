package com.melnevo.index.backup.s3;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parses the URIs of backups in S3 (compatible) object stores:
 * {@code s3+https://[accessKey:secretKey@]host[:port]/bucket/key} (or {@code s3+http}). The endpoint is the URI's
 * scheme without "s3+" with host and port; the first path segment is the bucket, the rest the key.
 */
public class S3UriParser {

	/** The prefix of the schemes of S3 URIs. */
	private static final String SCHEME_PREFIX = "s3+";

	/** Parses the URI. */
	public static ParsedUri parseUri(URI uri) throws StorageException {
		String scheme = uri.getScheme();
		// The scheme check ignores case, and a missing host rejects URIs such as
		// "s3+https:/bucket/key", where no authority follows the scheme.
		if (scheme == null || !scheme.toLowerCase().startsWith(SCHEME_PREFIX) || uri.getHost() == null) {
			throw new StorageException("Not an S3 URI (s3+http(s)://host/bucket/key): " + uri);
		}
		String endpoint = scheme.substring(SCHEME_PREFIX.length()) + "://" + uri.getHost();
		// -1 means the URI gives no port, so the endpoint carries none.
		if (uri.getPort() != -1) {
			endpoint += ":" + uri.getPort();
		}
		String path = uri.getPath() == null ? "" : uri.getPath();
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		int separator = path.indexOf('/');
		// Rejects a path with no slash (-1), an empty bucket (0) or an empty key (trailing slash).
		// The key may hold further slashes, e.g. "b/x/y" gives bucket "b" and key "x/y".
		if (separator <= 0 || separator == path.length() - 1) {
			throw new StorageException("S3 URI needs a bucket and a key: " + uri);
		}
		String accessKey = null;
		String secretKey = null;
		// Splitting the raw form at the first ':' lets an encoded colon occur in either key. User
		// info without a colon leaves both keys null.
		String userInfo = uri.getRawUserInfo();
		if (userInfo != null && userInfo.contains(":")) {
			accessKey = URLDecoder.decode(userInfo.substring(0, userInfo.indexOf(':')), StandardCharsets.UTF_8);
			secretKey = URLDecoder.decode(userInfo.substring(userInfo.indexOf(':') + 1), StandardCharsets.UTF_8);
		}
		return new ParsedUri(endpoint, path.substring(0, separator), path.substring(separator + 1), accessKey,
				secretKey);
	}

	/** The parts of an S3 URI. */
	public static class ParsedUri {

		private final String endpoint;
		private final String bucket;
		private final String key;
		private final @Nullable String accessKey;
		private final @Nullable String secretKey;

		private ParsedUri(String endpoint, String bucket, String key, @Nullable String accessKey,
				@Nullable String secretKey) {
			this.endpoint = endpoint;
			this.bucket = bucket;
			this.key = key;
			this.accessKey = accessKey;
			this.secretKey = secretKey;
		}

		/** Returns the endpoint, e.g. "https://s3.example.com:9000". */
		public String getEndpoint() {
			return endpoint;
		}

		/** Returns the bucket. */
		public String getBucket() {
			return bucket;
		}

		/** Returns the key of the backup in the bucket. */
		public String getKey() {
			return key;
		}

		/** Returns the access key given in the URI, {@code null} if none. */
		public @Nullable String getAccessKey() {
			return accessKey;
		}

		/** Returns the secret key given in the URI, {@code null} if none. */
		public @Nullable String getSecretKey() {
			return secretKey;
		}
	}
}
