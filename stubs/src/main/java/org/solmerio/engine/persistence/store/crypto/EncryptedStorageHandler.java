// Stand-in for the host engine's org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler (not part of this program): only the members this program calls.
package org.solmerio.engine.persistence.store.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.melnevo.index.BundleContext;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Encrypts stored data with AES-GCM (a random 12 byte IV precedes the cipher text). The primary key of the instance
 * is kept in the file "storage.key" of the workspace directory and created on first use. Keys derived from a
 * passphrase by {@link #createKey(String)} are remembered as further candidates for decryption.
 */
public class EncryptedStorageHandler {

	/** The name of the file holding the primary key. */
	private static final String PRIMARY_KEY_FILE = "storage.key";

	/** The length of the IV in bytes. */
	private static final int IV_LENGTH = 12;

	/** The keys created from passphrases. */
	private static final List<SecretKeySpec> CREATED_KEYS = new CopyOnWriteArrayList<>();

	/** Derives an AES key from the passphrase. */
	public static SecretKeySpec createKey(String passphrase) throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), "storage".getBytes(StandardCharsets.UTF_8), 65536,
				128);
		SecretKeySpec key = new SecretKeySpec(
				SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
		if (!CREATED_KEYS.contains(key)) {
			CREATED_KEYS.add(key);
		}
		return key;
	}

	/** Returns the primary key of this instance. */
	public static synchronized SecretKeySpec getPrimaryKey() throws IOException {
		File keyFile = new File(FileSystemUtils.getWorkspaceDir(), PRIMARY_KEY_FILE);
		if (!keyFile.exists()) {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			FileSystemUtils.writeFileBinary(keyFile, key);
		}
		return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
	}

	/**
	 * Returns all keys that may have encrypted data: the primary key, the bundle's default key and the keys created
	 * from passphrases.
	 */
	public static List<SecretKeySpec> getAllKeys() throws IOException {
		List<SecretKeySpec> keys = new ArrayList<>();
		keys.add(getPrimaryKey());
		try {
			keys.add(BundleContext.getDefaultKey());
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		keys.addAll(CREATED_KEYS);
		return keys;
	}

	/** Returns whether the store of the schema entry is encrypted. */
	public static boolean isEncrypted(SchemaEntry<?> schemaEntry) {
		return schemaEntry != null && schemaEntry.usesOption(EStorageOption.ENCRYPTED);
	}

	/** Encrypts the data with the key. */
	public static byte[] encrypt(byte[] data, SecretKeySpec key) throws StorageException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(data);
			return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
		} catch (GeneralSecurityException e) {
			throw new StorageException("Encryption failed", e);
		}
	}

	/** Decrypts data encrypted with the key; fails for another key. */
	public static byte[] decrypt(byte[] data, SecretKeySpec key) throws StorageException {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new StorageException("Decryption failed", e);
		}
	}
}
