// Stand-in for the host engine's com.melnevo.core.migration.IJsonFileVersion (not part of this program): only the members this program calls.
package com.melnevo.core.migration;

/**
 * A version of a stored file format. Each version migrates the content of its predecessor version to its own format.
 *
 * @param <T>
 *            the type of the object stored in the file.
 */
public interface IJsonFileVersion<T> {

	/** Migrates content of the previous version to this version. */
	String migrate(String content) throws MigrationException;
}
